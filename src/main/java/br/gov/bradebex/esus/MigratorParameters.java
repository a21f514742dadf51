/*
 * Declares the picocli command-line options for the migrator: JDBC connection settings plus
 * training, verify and profile flags. They sit in one argument group, and help lists them in
 * declaration order because sorting is off.
 */
package br.gov.bradebex.esus;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(sortOptions = false)
public class MigratorParameters {

    static class Database {

        @Option(
            names = "-url",
            description = "URL JDBC da conexão para acesso ao Banco de Dados", 
            required = true)
        String url;

        @Option(
            names = "-username",
            description = "Nome de usuário para acesso ao Banco de Dados", 
            required = true)
        String username;

        @Option(
            names = "-password",
            description = "Senha para acesso ao Banco de Dados", 
            required = true)
        String password;

        /**
         * A boxed Boolean stays null when the flag is absent, so omission can be told apart from
         * an explicit value.
         */
        @Option(
            names = "-treinamento",
            description = "Indica se o migrador deve ser inicializado no modo de treinamento. " +
                "Se for omitido, por padrão será considerado como base de produção. " + 
                "Ignorado em caso de uma atualização.")
        Boolean treinamento;

        @Option(
            names = "-verify",
            description = "Faz a validação dos parâmetros informados. O Banco de Dados não é alterado.")
        Boolean verify;

        /**
         * Hidden from the usage help but still accepted on the command line.
         */
        @Option(names = "-profile", hidden = true)
        String profile;

    }

    /**
     * A non-exclusive group lets its options appear together. Picocli enforces the required
     * options only once any option of the group is given.
     */
    @ArgGroup(
        exclusive = false, 
        heading = "Informe os parâmetros para atualização do Banco de Dados:%n"
    )
    Database database;

}
