/*
 * Pairs a price reference XML string with the supplier id, original file path and delivery
 * timestamp.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

/**
 * The timestamp is serialized with millisecond precision and no time zone.
 */
public record VlbPreisreferenzDto(
		String datenlieferantId,
		String filePathOriginaldatei,
		@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS") LocalDateTime anlieferungsdatum,
		String vlbPreisreferenzXml) {

}
