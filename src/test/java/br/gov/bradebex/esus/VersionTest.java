/*
 * Checks Version ordering on the cases the guards compare: PostgreSQL server versions against 9.6
 * and database versions against 3.2.25.
 */
package br.gov.bradebex.esus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void ordenaAsVersoesQueOsGuardasComparam() {
        final Version postgresMinimo = new Version("9.6");
        assertTrue(new Version("9.5").compareTo(postgresMinimo) < 0);
        assertTrue(new Version("10.1").compareTo(postgresMinimo) > 0);
        // Text after the leading numbers is ignored, so only 15.19 is compared.
        assertTrue(new Version("15.19 (Debian 15.19-0+deb12u1)").compareTo(postgresMinimo) > 0);

        final Version base = new Version("3.2.25");
        // The empty string parses to no numbers and sorts below any real version.
        assertTrue(base.compareTo(new Version("")) > 0);
        assertTrue(base.compareTo(new Version("3.2.9")) > 0);
        assertTrue(base.compareTo(new Version("3.2.25")) == 0);
    }
}
