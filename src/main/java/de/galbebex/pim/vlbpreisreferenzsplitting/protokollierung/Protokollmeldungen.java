/*
 * Holds ready-made protocol messages as static constants, and Lombok's private no-argument
 * constructor keeps the class from being instantiated.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung;

import static de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung.Verarbeitungsprotokoll.ProtokollMeldung.Verarbeitungsschritt.VLB_PREISREFERENZ;
import static de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung.Verarbeitungsprotokoll.ProtokollMeldung.Verarbeitungsstatus.FEHLER;

import de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung.Verarbeitungsprotokoll.ProtokollMeldung;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class Protokollmeldungen {


  public static final String CODE_PREFIX = "VLBPREISREFERENZ-";

    /**
     * Built through ProtokollMeldung.builder(), which presets isKlaerfall to true, so the explicit
     * false here overrides it. The resulting code is "VLBPREISREFERENZ-0001", and messageEnglish
     * stays null.
     */
    public static final ProtokollMeldung FEHLER_BEIM_ZERLEGEN = ProtokollMeldung.builder()
            .code(CODE_PREFIX + "0001")
            .message("Fehler beim Zerlegen der Preisreferenz")
            .verarbeitungsschritt(VLB_PREISREFERENZ)
            .dateiverarbeitungStatus(FEHLER)
            .isKlaerfall(false)
            .isDatenlieferantFeedback(false)
            .build();

}
