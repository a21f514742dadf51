/*
 * Prepares and runs a database migration from command-line options, then sets up a read-only
 * reporting role. main parses the options, opens one JDBC connection and passes it through a fixed
 * series of checks: the server must refuse a password-less login, a PostgreSQL server must meet
 * the minimum version, and an existing installation (detected by the presence of
 * TB_CONFIG_SISTEMA) must be at least at the base version with no pending record processing. It
 * then builds Spring-style arguments and hands control to DatabaseApplication.main. Afterwards a
 * fresh install gets its training flag row, and the default local database gets the read-only
 * user. Each failing check ends the process through System.exit with a MigratorExitCode, so later
 * steps can assume the earlier ones passed.
 */
package br.gov.bradebex.esus;

import br.ufsc.bridge.pec.database.DatabaseApplication;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Executa a migração do banco de dados e configura o usuário de leitura do DW.
 *
 */
public class MigratorRunner {

    private static final Logger log = LoggerFactory.getLogger(MigratorRunner.class);
    /**
     * Role name used both in the pg_roles lookup and, through the {username} placeholder, in every
     * privilege statement.
     */
    private static final String DW_USERNAME = "esus_leitura";
    // Senha do usuário de leitura, na variável de ambiente ESUS_LEITURA_PASSWORD; "esus" se ausente.
    private static final String DW_PASSWORD = System.getenv().getOrDefault("ESUS_LEITURA_PASSWORD", "esus");
    private static final Version BASE_VERSION = new Version("3.2.25"); // Versao minima para migracao
    /**
     * Checked only when the URL is PostgreSQL; Oracle targets skip the server version check.
     */
    private static final Version POSTGRES_MINIMUM_VERSION = new Version("9.6");
    /**
     * Matched as a prefix of the lowercased URL, so it also covers URLs beginning with
     * jdbc:postgresql, the form isDefaultDb expects.
     */
    private static final String JDBC_POSTGRES_SCHEME = "jdbc:postgres";

    // @formatter:off
    public static final String READONLY_USER_PRIVILEGES_QUERY =
        "REVOKE CREATE ON SCHEMA public FROM public;"
        + "GRANT USAGE ON SCHEMA public TO {username};"
        + "GRANT SELECT ON ALL TABLES IN SCHEMA public TO {username};"
        + "GRANT SELECT ON ALL SEQUENCES IN SCHEMA PUBLIC TO {username};"
        + "ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT SELECT ON TABLES TO {username};"
        + "ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT SELECT ON SEQUENCES TO {username}";
    // @formatter:on

    static {
        // Both drivers share one try, so if the PostgreSQL driver class is missing the Oracle one
        // is not attempted; the failure is only logged and the later DriverManager call decides
        // whether a connection can still be made.
        try {
            Class.forName("org.postgresql.Driver");
            Class.forName("oracle.jdbc.driver.OracleDriver");
        } catch (final Exception e) {
            log.error("Erro ao carregar dinamicamente o driver do Banco de Dados: ", e);
        }
    }

    public static void main(final String[] args) {
        // With no arguments only the usage text is printed and the process ends normally without
        // touching any database.
        if (args.length == 0) {
            new CommandLine(new MigratorParameters()).usage(System.out);
        } else {
            try {
                final MigratorParameters parameters = new MigratorParameters();
                new CommandLine(parameters).parseArgs(args);
                // getConnection exits the process itself on failure, so from here on the
                // connection is open.
                final Connection connection = getConnection(parameters);
                try {
                    // Runs before any query, so a server that accepts logins without a password is
                    // rejected before anything is read or changed.
                    checkInsecureConnection(parameters);
                    checkMinimumPostgresVersion(parameters, connection);
                    // Decides between an update and a fresh install from the presence of
                    // TB_CONFIG_SISTEMA; the version and training flag are only read in the update
                    // case.
                    final var databaseInfo = getDatabaseInfo(connection);
                    // Verificando o PEC em processamento de dados
                    if (databaseInfo.isTbConfigSistemaExists()) {
                        log.info("Iniciando o migrador para uma atualização...");
                        // The version and pending-processing checks apply only to an existing
                        // database, since a fresh one has neither table to read.
                        checkDatabaseStructure(databaseInfo, parameters);
                        checkProntuarioProcessingFinished(connection);
                    } else {
                        log.info("Iniciando o migrador para uma nova instalação...");
                    }

                    final var profiles = StringUtils.isNotBlank(parameters.database.profile) ? parameters.database.profile : "prod";

                    // A blank profile falls back to prod; removeStart drops one leading comma, so
                    // ",dev" becomes "dev" while ",,dev" becomes ",dev".
                    final var profilesWithoutStartComma = StringUtils.removeStart(profiles, ",");

                    final List<String> newArgsList = new ArrayList<>();
                    newArgsList.add("--spring.liquibase.contexts=" + profilesWithoutStartComma);
                    newArgsList.add("--spring.datasource.url=" + parameters.database.url);
                    newArgsList.add("--spring.datasource.username=" + parameters.database.username);
                    newArgsList.add("--spring.datasource.password=" + parameters.database.password);
                    // Any URL not starting with jdbc:postgres is treated as Oracle.
                    newArgsList.add("--spring.datasource.driverClassName=" + (isPostgresDatabase(parameters.database.url) ? "org.postgresql.Driver"
                            : "oracle.jdbc.OracleDriver"));

                    // Verify mode stops after the checks and before any migration, reporting
                    // through the exit code whether an update or a creation would run;
                    // Boolean.TRUE.equals treats a null flag as false.
                    if (Boolean.TRUE.equals(parameters.database.verify)) {
                        System.exit(databaseInfo.isTbConfigSistemaExists() ? MigratorExitCode.VERIFY_SUCCESS_UPDATE.getCode()
                                : MigratorExitCode.VERIFY_SUCCESS_CREATE.getCode());
                    }

                    // The migration receives only the built arguments; the connection opened here
                    // stays open and is reused for the steps that follow.
                    DatabaseApplication.main(newArgsList.toArray(new String[0]));
                    if (!databaseInfo.isTbConfigSistemaExists()) {
                        // Must come after the migration, because on a fresh install
                        // TB_CONFIG_SISTEMA does not exist until the migration creates it.
                        initializeInstallationType(connection, parameters);
                    }
                    if (isDefaultDb(parameters)) {
                        setupReadOnlyUser(connection);
                    }
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            } catch (final Exception e) {
                // Any exception escaping the steps above, including one from the migration or from
                // closing the connection, maps to MIGRATION_ERROR.
                log.error("Não foi possível migrar o Banco de Dados.", e);
                System.exit(MigratorExitCode.MIGRATION_ERROR.getCode());
            }
        }
    }

    private static boolean isPostgresDatabase(final String databaseUrl) {
        return databaseUrl.toLowerCase().startsWith(JDBC_POSTGRES_SCHEME);
    }

    private static boolean isDefaultDb(final MigratorParameters parameters) {
        return "jdbc:postgresql://localhost:5433/esus".equals(parameters.database.url)
                && "postgres".equals(parameters.database.username);
    }

    /**
     * Creates the role only when pg_roles has no entry for it, then reapplies the grants on every
     * run so tables added by the migration are covered too.
     */
    private static void setupReadOnlyUser(final Connection connection) {
        if (!userExists(connection, DW_USERNAME)) {
            createUser(connection, DW_USERNAME, DW_PASSWORD);
        }
        giveReadOnlyUserPrivileges(connection);
    }

    private static void giveReadOnlyUserPrivileges(final Connection connection) {
        log.info("Ajustando permissões para o  usuário {}...", DW_USERNAME);
        final TemplateString sqlTemplate = new TemplateString(READONLY_USER_PRIVILEGES_QUERY);
        sqlTemplate.setVariable("username", DW_USERNAME);
        // Splitting on ';' yields the six template statements; the template has no trailing
        // semicolon, and split would drop a trailing empty entry anyway.
        final var sqls = sqlTemplate.toString().split(";");
        try (final Statement statement = connection.createStatement()) {
            // With auto-commit off, the batch is applied by the single commit below; any failure
            // is only logged, and the run still ends as a success.
            connection.setAutoCommit(false);
            for (final String sql : sqls) {
                statement.addBatch(sql);
            }
            statement.executeBatch();
            connection.commit();
        } catch (final Exception e) {
            log.error("Exceção ao ajustar privilégios para o usúario {} no Banco de Dados", DW_USERNAME, e);
        }
    }

    private static void createUser(final Connection connection, final String username, final String userPassword) {
        log.info("Criando o usuário {}...", username);
        // PG-SQL does not support fill in user name as literal dynamic parameter, so we need to build the username in
        // the SQL string itself
        final String sql = String.format("CREATE USER %s WITH ENCRYPTED PASSWORD '%s'", username, userPassword.replace("'", "''"));
        try (final Statement statement = connection.createStatement()) {
            // Unlike a privilege failure, a failure here ends the process with
            // UNEXPECTED_QUERY_ERROR.
            statement.executeUpdate(sql);
        } catch (final Exception e) {
            log.error("Exceção ao criar o usúario no Banco de Dados", e);
            System.exit(MigratorExitCode.UNEXPECTED_QUERY_ERROR.getCode());
        }
    }

    private static boolean userExists(final Connection connection, final String username) {
        final String sql = "SELECT 1 FROM pg_roles WHERE rolname = ?";
        try (final PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, username);
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                // True when the catalog holds a role with exactly that name; a query failure ends
                // the process instead of returning false.
                return resultSet.next();
            }
        } catch (final Exception e) {
            log.error("Exceção ao verificar se o usuário existe no Banco de Dados", e);
            System.exit(MigratorExitCode.UNEXPECTED_QUERY_ERROR.getCode());
        }
        return false;
    }

    private static void checkMinimumPostgresVersion(final MigratorParameters parameters, final Connection connection) {
        // The && short-circuit means the server version query is sent only over PostgreSQL
        // connections.
        if (isPostgresDatabase(parameters.database.url) && getPostgresVersion(connection).compareTo(POSTGRES_MINIMUM_VERSION) < 0) {
            log.error("Não será possível prosseguir porque a versão do Postgres é inferior a " + POSTGRES_MINIMUM_VERSION + ", é necessário ter uma versão igual ou superior.");
            System.exit(MigratorExitCode.WRONG_VERSION_ERROR.getCode());
        }
    }

    private static void checkDatabaseStructure(final DatabaseInfoDto databaseInfo, final MigratorParameters parameters) {
        // Exits when Version.compareTo ranks the stored version below 3.2.25; equal or newer
        // versions pass.
        if (BASE_VERSION.compareTo(databaseInfo.getDatabaseVersion()) > 0) {
            log.error("A versão mínima para migração é " + BASE_VERSION + ". Certifique-se que seu banco de dados está migrado pelo menos até esta versão.");
            System.exit(MigratorExitCode.WRONG_VERSION_ERROR.getCode());
        }

    }

    private static DatabaseInfoDto getDatabaseInfo(final Connection connection) {
        final var tbConfigSistemaExists = tbConfigSistemaExists(connection);
        final var databaseInfoDto = new DatabaseInfoDto();
        databaseInfoDto.setTbConfigSistemaExists(tbConfigSistemaExists);
        if (tbConfigSistemaExists) {
            final String databaseVersion = getDatabaseVersion(connection);
            // A missing or blank VERSAOBANCODADOS value reaches Version as an empty string rather
            // than null.
            databaseInfoDto.setDatabaseVersion(new Version(StringUtils.isNotBlank(databaseVersion) ? databaseVersion : ""));
            databaseInfoDto.setDatabaseProductionType(getDatabaseProductionType(connection));
        }
        return databaseInfoDto;
    }

    /**
     * Returns the DS_TEXTO of the VERSAOBANCODADOS row, or null when that row is absent.
     */
    private static String getDatabaseVersion(final Connection connection) {
        final String sql = "SELECT DS_TEXTO FROM TB_CONFIG_SISTEMA WHERE CO_CONFIG_SISTEMA = ?";
        try (final PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, "VERSAOBANCODADOS");
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getString("DS_TEXTO");
                }
            }
        } catch (final Exception e) {
            log.error("Exceção ao coletar informações do banco de dados - TB_CONFIG_SISTEMA - VERSAOBANCODADOS", e);
            System.exit(MigratorExitCode.UNEXPECTED_QUERY_ERROR.getCode());
        }
        return null;
    }

    /**
     * Encerra o migrador se ainda houver prontuários com processamento pendente.
     *
     * @param connection
     */
    private static void checkProntuarioProcessingFinished(final Connection connection) {
        final String sql = "SELECT COUNT(*) AS COUNTER FROM TB_PRONTUARIO WHERE ST_CIDADAO_PROCESSADO = 0";
        int counter = 0;
        try (final PreparedStatement preparedStatement = connection.prepareStatement(sql); ResultSet resultSet = preparedStatement.executeQuery()) {
            // COUNT(*) returns one row even when nothing matches, so the fallback 0 only guards an
            // empty result set.
            counter = resultSet.next() ? resultSet.getInt("COUNTER") : 0;
        } catch (final Exception e) {
            log.error("Exceção ao coletar informações do banco de dados - tb_cidadao", e);
            System.exit(MigratorExitCode.UNEXPECTED_QUERY_ERROR.getCode());
        }

        // Even one unprocessed row blocks the migration, and the message reports how many remain.
        if (counter > 0) {
            log.error(String.format("Existe um processamento de dados pendente no PEC (%d registros). Mantenha o PEC em execução para finalizar o processamento e tente novamente mais tarde.", counter));
            System.exit(MigratorExitCode.PENDING_PROCESSING_ERROR.getCode());
        }
    }

    private static Long getDatabaseProductionType(final Connection connection) {
        String dsTexto = null;
        Long dsLong = null;
        final String sql = "SELECT DS_TEXTO, DS_INTEIRO FROM TB_CONFIG_SISTEMA WHERE CO_CONFIG_SISTEMA = ?";
        try (final PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, "TREINAMENTO");
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    dsTexto = resultSet.getString("DS_TEXTO");
                    dsLong = resultSet.getLong("DS_INTEIRO");
                }
            }
        } catch (final Exception e) {
            log.error("Exceção ao coletar informações do banco de dados - TB_CONFIG_SISTEMA - TREINAMENTO", e);
            System.exit(MigratorExitCode.UNEXPECTED_QUERY_ERROR.getCode());
        }

        // getLong yields 0 for SQL NULL, so a found row never leaves dsLong null. The result is 1
        // when either column says 1: DS_TEXTO "0" with DS_INTEIRO 1 gives 1, and a missing row
        // gives 0.
        return "1".equals(dsTexto) || Long.valueOf(1L).equals(dsLong) ? 1L : 0L;
    }

    private static Connection getConnection(final MigratorParameters parameters) {
        try {
            final Properties connectionProps = new Properties();
            connectionProps.put("user", parameters.database.username);
            connectionProps.put("password", parameters.database.password);
            // This is the connection that main keeps for every later step.
            return DriverManager.getConnection(parameters.database.url, connectionProps);
        } catch (final Exception e) {
            log.error("Erro ao abrir conexão com o Banco de Dados...", e);
            System.exit(MigratorExitCode.CONNECTION_ERROR.getCode());
            return null;
        }
    }

    // Tenta conectar sem senha; se conseguir, o banco não exige credenciais
    private static void checkInsecureConnection(final MigratorParameters parameters) {
        try {
            final Properties connectionProps = new Properties();
            connectionProps.put("user", parameters.database.username);
            // Any exception, such as a refused authentication, is swallowed and counts as a pass;
            // only a successful login without a password exits with UNSECURE_DATABASE_ERROR.
            final Connection connection = DriverManager.getConnection(parameters.database.url, connectionProps);
            if (connection != null) {
                log.error("É necessário configurar o seu Banco de Dados para exigir credenciais para a conexão.");
                System.exit(MigratorExitCode.UNSECURE_DATABASE_ERROR.getCode());
            }
        } catch (final Exception ignore) {
        }
    }

    private static boolean tbConfigSistemaExists(final Connection connection) {
        final String table = "tb_config_sistema";
        // getTables matches the name pattern case-sensitively, so both spellings are tried:
        // PostgreSQL stores unquoted names in lowercase and Oracle in uppercase. The underscores
        // act as single-character wildcards in that pattern.
        return tbExistsCaseSensitive(table.toLowerCase(), connection) || tbExistsCaseSensitive(table.toUpperCase(), connection);
    }

    private static boolean tbExistsCaseSensitive(final String name, final Connection connection) {
        try (ResultSet resultSet = connection.getMetaData().getTables(null, null, name, null)) {
            return resultSet.next();
        } catch (final Exception e) {
            log.error("Exceção ao verificar se TB_CONFIG_SISTEMA existe", e);
            System.exit(MigratorExitCode.UNEXPECTED_QUERY_ERROR.getCode());
            return false;
        }
    }

    private static void initializeInstallationType(final Connection connection, final MigratorParameters parameters) throws SQLException {
        // Deleting first leaves a single TREINAMENTO row whatever existed before. Both statements
        // run under the connection's default auto-commit, because this step comes before
        // setupReadOnlyUser.
        final String deleteSql = "DELETE FROM TB_CONFIG_SISTEMA WHERE CO_CONFIG_SISTEMA = 'TREINAMENTO'";
        final String insertSql = "INSERT INTO TB_CONFIG_SISTEMA (CO_CONFIG_SISTEMA, DS_CONFIG_SISTEMA, DS_INTEIRO, ST_DISPONIVEL_SISTEMA) VALUES ('TREINAMENTO', 'Treinamento', ?, '0')";
        try (PreparedStatement deleteConfigSistemaTreinamentoStatement = connection.prepareStatement(deleteSql)) {
            deleteConfigSistemaTreinamentoStatement.execute();
            try (PreparedStatement preparedStatement = connection.prepareStatement(insertSql)) {
                // A null treinamento flag stores 0, just as false does.
                preparedStatement.setLong(1, Boolean.TRUE.equals(parameters.database.treinamento) ? 1 : 0);
                preparedStatement.execute();
            }
        }
    }

    private static Version getPostgresVersion(final Connection connection) {
        final String column = "server_version";
        final String sql = "SHOW " + column;
        String versionString = "";
        // SHOW server_version returns one row whose column is named server_version; if no row
        // comes back, the version string stays empty.
        try (final PreparedStatement preparedStatement = connection.prepareStatement(sql); ResultSet resultSet = preparedStatement.executeQuery()) {
            if (resultSet.next()) {
                versionString = resultSet.getString(column);
            }
        } catch (final Exception e) {
            log.error("Exceção ao coletar informações do banco de dados - " + column, e);
            System.exit(MigratorExitCode.UNEXPECTED_QUERY_ERROR.getCode());
        }
        return new Version(versionString);
    }

}
