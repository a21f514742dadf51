/*
 * Holds a text and replaces each literal {name} placeholder in place, so replacements from
 * successive calls accumulate.
 */
package br.gov.bradebex.esus;

/**
 * Texto com variáveis no formato {nome}, substituídas por setVariable.
 */
public class TemplateString {

    private String text;

    public TemplateString(final String text) {
        this.text = text;
    }

    public void setVariable(final String name, final String value) {
        // Every occurrence is replaced, and a name that is absent leaves the text unchanged.
        text = text.replace("{" + name + "}", value);
    }

    @Override
    public String toString() {
        return text;
    }
}
