/*
 * Handles one SQS event in three steps: it converts the event into exactly one file entry, records
 * the size of the referenced original file as a metric, then hands the entry to the service that
 * splits and publishes it. Any exception leaves apply, so the whole invocation fails. A splitting
 * failure also writes a processing protocol entry built from the entry's supplier id, delivery
 * date and file path. A size lookup failure is only logged. When apply returns, the batch response
 * lists no failed items.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting;

import com.amazonaws.services.lambda.runtime.events.SQSBatchResponse;
import com.amazonaws.services.lambda.runtime.events.SQSEvent;

import de.galbebex.pim.vlbpreisreferenzsplitting.dto.FileInformationDto;
import de.galbebex.pim.vlbpreisreferenzsplitting.exception.InvalidLambdaBatchSizeException;
import de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung.ProtokollierungService;
import de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung.Protokollmeldungen;
import de.galbebex.pim.vlbpreisreferenzsplitting.protokollierung.Verarbeitungsprotokoll;
import de.galbebex.pim.vlbpreisreferenzsplitting.service.MetricService;
import de.galbebex.pim.vlbpreisreferenzsplitting.service.OriginaldateiDownloader;
import de.galbebex.pim.vlbpreisreferenzsplitting.service.SqsEventToFileInformationDtoConverter;
import de.galbebex.pim.vlbpreisreferenzsplitting.service.VlbPreisreferenzService;

import java.util.List;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class VlbPreisreferenzFunction implements Function<SQSEvent, SQSBatchResponse> {

	private final SqsEventToFileInformationDtoConverter sqsEventToFileInformationDtoConverter;
    private final VlbPreisreferenzService vlbPreisreferenzService;
    private final ProtokollierungService protokollierungService;
	private final MetricService metricService;
    private final OriginaldateiDownloader originaldateiDownloader;

	/**
	 * Returns an empty batch response; any thrown exception fails the whole event and no partial
	 * batch failure is reported.
	 */
	@Override
	public SQSBatchResponse apply(SQSEvent event) {

		// The size is measured before splitting, so an unreadable original file fails the
		// invocation before any splitting or publishing starts.
		FileInformationDto fileInformationDto = readFileInformationDto(event);
		monitorFileSize(fileInformationDto);
		splitAndPublish(fileInformationDto);
		return new SQSBatchResponse(List.of());
	}

	private FileInformationDto readFileInformationDto(SQSEvent event) {
		List<FileInformationDto> fileInformationDtos = sqsEventToFileInformationDtoConverter.convert(event);

		// Both an empty result and two or more entries throw here; only a single converted entry
		// continues.
		if (fileInformationDtos.size() != 1) {
			String errorMessage = ErrorMessages.INVALID_LAMBDA_BATCH_SIZE;
			log.error(errorMessage);
			throw new InvalidLambdaBatchSizeException(errorMessage);
		}

		FileInformationDto fileInformationDto = fileInformationDtos.get(0);
		log.info("Invoking function with {}", fileInformationDto);
		return fileInformationDto;
	}

	private void splitAndPublish(FileInformationDto fileInformationDto) {
		try {
			vlbPreisreferenzService.splitAndPublish(fileInformationDto);
		} catch (Exception e) {
			logError(fileInformationDto, e);
			protocolizeError(fileInformationDto);
			// The exception is rethrown after the protocol entry is written, so the invocation is
			// still reported as failed.
			throw e;
		}
	}

	private void monitorFileSize(FileInformationDto fileInformationDto) {
		try {
			// A null size would throw a NullPointerException at doubleValue, which this catch logs
			// and rethrows.
			Long fileSize = originaldateiDownloader.getObjectSize(fileInformationDto.filePathOriginaldatei());
			metricService.monitorFileSize(fileSize.doubleValue());
		} catch (Exception e) {
			logError(fileInformationDto, e);
			// Unlike the splitting path, no protocol entry is written here, only the log line.
			throw e;
		}

	}

	private void protocolizeError(FileInformationDto fileInformationDto) {
		protokollierungService.protocolize(new Verarbeitungsprotokoll(Protokollmeldungen.FEHLER_BEIM_ZERLEGEN, createAnlieferungsContext(fileInformationDto)));
	}

	private static void logError(FileInformationDto fileInformationDto, Exception e) {
		// Both failure paths share this text, so a failed size lookup is logged with the same
		// message as a failed split.
		log.error("Failed to split Preisreferenz " + fileInformationDto.filePathOriginaldatei(), e);
	}

	/**
	 * Copies the supplier id, delivery date and original file path from the entry into the
	 * protocol context.
	 */
	private static Verarbeitungsprotokoll.AnlieferungsContext createAnlieferungsContext(FileInformationDto fileInformationDto) {
		return Verarbeitungsprotokoll.AnlieferungsContext.builder().datenlieferantId(fileInformationDto.datenlieferantId())
				.anlieferungsdatum(fileInformationDto.anlieferungsdatum())
				.filePathOriginaldatei(fileInformationDto.filePathOriginaldatei()).build();
	}

	/**
	 * The private constructor keeps this constant holder from being instantiated.
	 */
	@NoArgsConstructor(access = AccessLevel.PRIVATE)
	static class ErrorMessages {
		public static final String INVALID_LAMBDA_BATCH_SIZE =
				"Received a batch of multiple records from SQS. However, for this lambda only a batchSize of 1 is allowed";
	}
}
