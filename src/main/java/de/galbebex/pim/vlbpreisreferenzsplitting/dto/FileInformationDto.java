/*
 * Binds the message JSON fields lieferantenId, dateinameS3 and eingangsdatum to the record
 * components. Other JSON fields are ignored instead of failing deserialization.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public record FileInformationDto(
		@JsonProperty("lieferantenId") String datenlieferantId,
		@JsonProperty("dateinameS3") String filePathOriginaldatei,
		@JsonProperty("eingangsdatum") LocalDateTime anlieferungsdatum

) { }
