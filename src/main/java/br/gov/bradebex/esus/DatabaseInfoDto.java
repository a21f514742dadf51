package br.gov.bradebex.esus;

import lombok.Data;

@Data
public class DatabaseInfoDto {
    private boolean tbConfigSistemaExists;
    private Long databaseProductionType;
    private Version databaseVersion;

    /**
     * True somente se for uma atualização de uma PEC anteriormente instalada.
     */
    public boolean isTbConfigSistemaExists() {
        return tbConfigSistemaExists;
    }

    /**
     * 0 - Produção / 1 - Treinamento
     */
    public Long getDatabaseProductionType() {
        return databaseProductionType;
    }

    public Version getDatabaseVersion() {
        return databaseVersion;
    }

    public void setTbConfigSistemaExists(boolean tbConfigSistemaExists) {
        this.tbConfigSistemaExists = tbConfigSistemaExists;
    }

    public void setDatabaseProductionType(Long databaseProductionType) {
        this.databaseProductionType = databaseProductionType;
    }

    public void setDatabaseVersion(Version databaseVersion) {
        this.databaseVersion = databaseVersion;
    }
}
