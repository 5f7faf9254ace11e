/*
 * Turns the records of an incoming SQS event into FileInformationDto objects by parsing each
 * message body as JSON with the injected ObjectMapper. Records whose body is null, empty or
 * whitespace only are skipped.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.service;

import com.amazonaws.services.lambda.runtime.events.SQSEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.galbebex.pim.vlbpreisreferenzsplitting.dto.FileInformationDto;
import de.galbebex.pim.vlbpreisreferenzsplitting.exception.ConvertException;

import java.util.List;

import lombok.AllArgsConstructor;

import net.logstash.logback.util.StringUtils;

import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class SqsEventToFileInformationDtoConverter {

    private final ObjectMapper objectMapper;

    public List<FileInformationDto> convert(SQSEvent sqsEvent) {
        // Because blank bodies are skipped, the result can be shorter than the record list. A
        // single body that cannot be parsed throws ConvertException, which aborts the conversion
        // for the whole event.
        return sqsEvent.getRecords().stream()
                .filter(this::isNotBlank)
                .map(this::convert)
                .toList();
    }

    private boolean isNotBlank(SQSEvent.SQSMessage sqsMessage) {
        return !StringUtils.isBlank(sqsMessage.getBody());
    }

    private FileInformationDto convert(SQSEvent.SQSMessage sqsMessage) {
        try {
            return objectMapper.readValue(sqsMessage.getBody(), FileInformationDto.class);
        } catch (JsonProcessingException e) {
            throw new ConvertException(e);
        }
    }
}
