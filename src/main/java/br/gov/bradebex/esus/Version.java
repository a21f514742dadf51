/*
 * Parses the leading dot-separated integers of a version string and orders versions numerically by
 * them. Any trailing text is ignored for comparison, but toString still returns the original text.
 */
package br.gov.bradebex.esus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versão numérica separada por pontos, como "3.2.25" ou o texto de "SHOW server_version" do
 * Postgres ("15.19 (Debian 15.19-0+deb12u1)"). Um texto sem número ("") fica abaixo de qualquer
 * versão.
 */
public class Version implements Comparable<Version> {

    /**
     * Only the digits at the start count, after optional whitespace, so "3.2.25-beta" yields [3,
     * 2, 25].
     */
    private static final Pattern LEADING_NUMBERS = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)");

    private final String text;
    private final List<Integer> numbers = new ArrayList<>();

    public Version(final String text) {
        this.text = text;
        final Matcher matcher = LEADING_NUMBERS.matcher(text);
        if (matcher.find()) {
            for (final String number : matcher.group(1).split("\\.")) {
                numbers.add(Integer.valueOf(number));
            }
        }
    }

    @Override
    public int compareTo(final Version other) {
        // The lists are compared position by position as integers, so 3.2.25 is above 3.2.9
        // because 25 > 9, where a string comparison would say the opposite.
        for (int i = 0; i < Math.min(numbers.size(), other.numbers.size()); i++) {
            final int result = numbers.get(i).compareTo(other.numbers.get(i));
            if (result != 0) {
                return result;
            }
        }
        // When one list is a prefix of the other, the longer one wins, so 3.2.1 > 3.2, and an
        // empty list is below everything.
        return Integer.compare(numbers.size(), other.numbers.size());
    }

    @Override
    public String toString() {
        return text;
    }
}
