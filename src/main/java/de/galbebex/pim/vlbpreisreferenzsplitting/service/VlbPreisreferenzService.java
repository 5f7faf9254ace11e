/*
 * Runs the split for one file. splitAndPublish sets the logging context, opens the original file
 * from S3, splits it into XML fragments and publishes those fragments to SQS, strictly in that
 * order. The full fragment list is built before anything is published, so a failure while
 * splitting sends no messages.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.service;

import de.galbebex.pim.vlbpreisreferenzsplitting.dto.FileInformationDto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
@Slf4j
public class VlbPreisreferenzService {

    private final OriginaldateiDownloader originaldateiDownloader;
    private final VlbPreisreferenzSplitter vlbPreisreferenzSplitter;
    private final SplittingResultPublisher splittingResultPublisher;

    /**
     * Checked I/O errors from closing the stream are rethrown as UncheckedIOException. Runtime
     * exceptions from splitting or publishing propagate unchanged, after the stream has been
     * closed.
     */
    public void splitAndPublish(FileInformationDto fileInformationDto) {
        updateLoggingContext(fileInformationDto);
        // Try-with-resources closes the S3 response stream even when splitting or publishing
        // throws, as the downloader requires.
        try (InputStream originalFileContent = downloadOriginaldatei(fileInformationDto)) {
            log.debug("Start splitting '{}'", fileInformationDto.filePathOriginaldatei());
            List<String> preisreferenzXmlContents = splitPreisreferenzen(originalFileContent);

            publishResults(fileInformationDto, preisreferenzXmlContents);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private InputStream downloadOriginaldatei(FileInformationDto fileInformationDto) {
        return originaldateiDownloader.download(fileInformationDto.filePathOriginaldatei());
    }

    private List<String> splitPreisreferenzen(InputStream originalFileContent) {
        return vlbPreisreferenzSplitter.split(originalFileContent);
    }

    private void publishResults(FileInformationDto fileInformationDto, List<String> preisreferenzXmlContents) {
        splittingResultPublisher.publishResults(fileInformationDto, preisreferenzXmlContents);
    }

    private static void updateLoggingContext(FileInformationDto fileInformationDto) {
        // Clearing first keeps MDC values from an earlier call on the same thread out of this
        // file's log lines.
        MDC.clear();
        MDC.put("lieferanten_id", fileInformationDto.datenlieferantId());
        MDC.put("ursprungs_datei", fileInformationDto.filePathOriginaldatei());
    }
}
