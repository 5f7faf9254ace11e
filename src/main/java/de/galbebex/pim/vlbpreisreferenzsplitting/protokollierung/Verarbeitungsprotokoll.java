/*
 * Describes one processing-protocol entry: a message paired with the delivery context it refers
 * to. Lombok's @NonNull makes construction fail with a NullPointerException when a required
 * component is null. Every record tells Jackson to ignore unknown JSON properties, so extra fields
 * do not break deserialization.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Builder;
import lombok.NonNull;

import org.springframework.lang.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public record Verarbeitungsprotokoll (@NonNull  ProtokollMeldung protokollMeldung, @NonNull AnlieferungsContext anlieferungsContext) {

  /**
   * Renaming Lombok's builder factory lets the public builder() below wrap it and preset defaults
   * before callers see the builder.
   */
  @Builder(builderMethodName = "hiddenBuilder")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record ProtokollMeldung(@NonNull Verarbeitungsschritt verarbeitungsschritt,
          @NonNull Verarbeitungsstatus dateiverarbeitungStatus, @Nullable String code, @Nullable String message,
          @Nullable String messageEnglish, boolean isKlaerfall, boolean isDatenlieferantFeedback) {

    public enum Verarbeitungsstatus {
      ERFOLGREICH, INFO, STORNIERT, FEHLER
    }

    public enum Verarbeitungsschritt  {
      VLB_PREISREFERENZ
    }
    // New messages are Klärfälle unless set otherwise
    public static ProtokollMeldungBuilder builder() {

        return hiddenBuilder().isKlaerfall(true);

    }

    /**
     * Declared by hand as private, so callers can only reach the builder through builder() and its
     * Klärfall default.
     */
    private static ProtokollMeldungBuilder hiddenBuilder() {

        return new ProtokollMeldungBuilder();
    }

  }

    /**
     * The supplier id, delivery time and original file path are required. The product id and both
     * identifier lists may be null.
     */
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AnlieferungsContext(
            @NonNull String datenlieferantId,
            @NonNull LocalDateTime anlieferungsdatum,
            @NonNull String filePathOriginaldatei,
            @Nullable String produktId,
            @Nullable List<PublisherIdentifier> publisherIdentifiers,
            @Nullable List<ProductIdentifier> productIdentifiers
    ) {
        @Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public record ProductIdentifier(String typ, String articleNumber) {

        }
        @Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public record PublisherIdentifier(String identifier, String name) {

        }
    }

}
