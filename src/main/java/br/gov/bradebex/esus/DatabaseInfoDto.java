/*
 * Holds facts read from a target database: whether the system configuration table exists, the
 * database's production or training type, and its version.
 */
package br.gov.bradebex.esus;

import lombok.Data;

@Data
public class DatabaseInfoDto {
    /**
     * True somente se for uma atualização de uma PEC anteriormente instalada.
     */
    private boolean tbConfigSistemaExists;
    /**
     * 0 - Produção / 1 - Treinamento
     */
    private Long databaseProductionType;
    private Version databaseVersion;
}
