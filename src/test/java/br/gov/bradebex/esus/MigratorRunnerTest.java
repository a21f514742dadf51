/*
 * Integration tests that launch MigratorRunner in a child JVM and then inspect the database it
 * leaves over JDBC. Each test recreates its database through the postgres maintenance database and
 * runs the migrator one or more times. It then asserts on the exit code, the console output and
 * table contents. The environment map is copied into the child's environment, and output keeps the
 * merged console text of the last run, which the assertions use as their failure message.
 */
package br.gov.bradebex.esus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Roda o migrador na sua própria JVM contra o cluster PostgreSQL de teste em localhost:5433
 * (criado por .ci/run), conferindo o código de saída e o banco que ele deixa.
 */
class MigratorRunnerTest {

    /**
     * Each test selects its database by appending the name to this base URL, for example SERVER +
     * "esus".
     */
    private static final String SERVER = "jdbc:postgresql://localhost:5433/";
    private static final String PASSWORD = "postgres";

    /**
     * Holds variables added on top of the inherited environment; JUnit creates a fresh instance
     * for each test, so entries do not carry over between tests.
     */
    private final Map<String, String> environment = new HashMap<>();
    private String output;

    private int run(final String... args) throws Exception {
        // Uses the test JVM's own java executable and classpath, so the child sees the same
        // classes and the PostgreSQL driver.
        final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), MigratorRunner.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one read drain both, and reading before waitFor keeps
        // the child from blocking on a full pipe.
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        final Process process = builder.start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /**
     * Puts the connection options for the named database first and appends extra flags such as
     * -treinamento or -verify after them.
     */
    private int migrate(final String database, final String... options) throws Exception {
        final List<String> args = new ArrayList<>(List.of("-url", SERVER + database, "-username", "postgres", "-password", PASSWORD));
        args.addAll(List.of(options));
        return run(args.toArray(new String[0]));
    }

    private static void newDatabase(final String database) throws SQLException {
        // This runs on the postgres database because a database cannot be dropped while a session
        // is connected to it.
        execute("postgres", "DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database);
    }

    private static void execute(final String database, final String... sqls) throws SQLException {
        try (Connection connection = DriverManager.getConnection(SERVER + database, "postgres", PASSWORD);
                Statement statement = connection.createStatement()) {
            for (final String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Returns the first column of the first row, so the query must yield at least one row.
     */
    private static long count(final String database, final String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(SERVER + database, "postgres", PASSWORD);
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /**
     * Returns the stored integer of the TREINAMENTO setting; the tests expect 1 after a fresh
     * install with -treinamento and 0 when the flag only arrives on an update.
     */
    private static long treinamento(final String database) throws SQLException {
        return count(database, "SELECT DS_INTEIRO FROM TB_CONFIG_SISTEMA WHERE CO_CONFIG_SISTEMA = 'TREINAMENTO'");
    }

    @Test
    void semArgumentosMostraOUso() throws Exception {
        // With no arguments, the migrator must print its usage with every option and exit with 0.
        assertEquals(0, run());
        for (final String option : List.of("-url", "-username", "-password", "-treinamento", "-verify")) {
            assertTrue(output.contains(option), option);
        }
        assertFalse(output.contains("Erro ao carregar"), output);
    }

    @Test
    void novaInstalacaoCriaAsTabelasEOTipoDeInstalacao() throws Exception {
        newDatabase("migrador_instalacao");
        assertEquals(0, migrate("migrador_instalacao", "-treinamento"), output);
        // Counting an empty TB_PRONTUARIO proves that the table was created, since the query fails
        // if the table is missing.
        assertEquals(0, count("migrador_instalacao", "SELECT COUNT(*) FROM TB_PRONTUARIO"));
        assertEquals(1, count("migrador_instalacao", "SELECT COUNT(*) FROM TB_CONFIG_SISTEMA WHERE CO_CONFIG_SISTEMA = 'TREINAMENTO'"));
        assertEquals(1, treinamento("migrador_instalacao"));
        // Fora do banco padrão o usuário de leitura não recebe permissões.
        assertEquals(0, count("migrador_instalacao", "SELECT COUNT(*) FROM information_schema.role_table_grants WHERE grantee = 'esus_leitura'"));
    }

    @Test
    void verifyNaoAlteraOBanco() throws Exception {
        newDatabase("migrador_verify");
        // On an empty database, -verify must report the creation case and leave the public schema
        // without tables.
        assertEquals(MigratorExitCode.VERIFY_SUCCESS_CREATE.getCode(), migrate("migrador_verify", "-verify"), output);
        assertEquals(0, count("migrador_verify", "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'public'"));
        assertEquals(0, migrate("migrador_verify"), output);
        // After a real migration, the same flag must report the update case instead.
        assertEquals(MigratorExitCode.VERIFY_SUCCESS_UPDATE.getCode(), migrate("migrador_verify", "-verify"), output);
    }

    @Test
    void atualizacaoNaoRepeteMudancasNemTreinamento() throws Exception {
        newDatabase("migrador_atualizacao");
        assertEquals(0, migrate("migrador_atualizacao"), output);
        // This snapshot of applied changesets lets the test check that a second run adds none and
        // that -treinamento on an existing database does not turn the flag on.
        final long changeSets = count("migrador_atualizacao", "SELECT COUNT(*) FROM DATABASECHANGELOG");
        assertEquals(0, migrate("migrador_atualizacao", "-treinamento"), output);
        assertEquals(changeSets, count("migrador_atualizacao", "SELECT COUNT(*) FROM DATABASECHANGELOG"));
        assertEquals(0, treinamento("migrador_atualizacao"));
    }

    @Test
    void bancoPadraoGanhaUsuarioDeLeitura() throws Exception {
        newDatabase("esus");
        // Dropping the role forces the migrator to create it, and the test then logs in as that
        // role to show it can read but cannot create tables.
        execute("postgres", "DROP ROLE IF EXISTS esus_leitura");
        assertEquals(0, migrate("esus"), output);
        try (Connection connection = DriverManager.getConnection(SERVER + "esus", "esus_leitura", "esus");
                Statement statement = connection.createStatement()) {
            statement.executeQuery("SELECT * FROM TB_CONFIG_SISTEMA").close();
            assertThrows(SQLException.class, () -> statement.execute("CREATE TABLE TB_TESTE (ID INT)"));
        }
        // Com ESUS_LEITURA_PASSWORD, o usuário é criado com a senha informada no lugar da padrão.
        newDatabase("esus");
        // DROP without IF EXISTS depends on the previous migration having created the role.
        execute("postgres", "DROP ROLE esus_leitura");
        // A value containing an apostrophe checks that such a password is accepted and then works
        // for login.
        environment.put("ESUS_LEITURA_PASSWORD", "caixa-d'água");
        assertEquals(0, migrate("esus"), output);
        DriverManager.getConnection(SERVER + "esus", "esus_leitura", "caixa-d'água").close();
    }

    @Test
    void guardasEncerramComOCodigoDoErro() throws Exception {
        // A wrong password must end the run with the connection-error code.
        assertEquals(MigratorExitCode.CONNECTION_ERROR.getCode(), run("-url", SERVER + "postgres", "-username", "postgres", "-password", "errada"));
        // O pg_hba.conf do cluster de teste aceita o papel "inseguro" sem senha.
        assertEquals(MigratorExitCode.UNSECURE_DATABASE_ERROR.getCode(), run("-url", SERVER + "postgres", "-username", "inseguro", "-password", "x"));

        newDatabase("migrador_guardas");
        assertEquals(0, migrate("migrador_guardas"), output);
        // A record with ST_CIDADAO_PROCESSADO set to 0 must block the next migration with the
        // pending-processing code.
        execute("migrador_guardas", "INSERT INTO TB_PRONTUARIO (ST_CIDADAO_PROCESSADO) VALUES (0)");
        assertEquals(MigratorExitCode.PENDING_PROCESSING_ERROR.getCode(), migrate("migrador_guardas"), output);
        // Deleting the pending row isolates the version guard, and a stored version of 3.2.9 must
        // be rejected.
        execute("migrador_guardas", "DELETE FROM TB_PRONTUARIO",
                "UPDATE TB_CONFIG_SISTEMA SET DS_TEXTO = '3.2.9' WHERE CO_CONFIG_SISTEMA = 'VERSAOBANCODADOS'");
        assertEquals(MigratorExitCode.WRONG_VERSION_ERROR.getCode(), migrate("migrador_guardas"), output);
    }
}
