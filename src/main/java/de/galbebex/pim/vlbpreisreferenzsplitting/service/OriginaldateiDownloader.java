/*
 * Reads objects from the single S3 bucket named in configuration. download opens a stream over an
 * object's content. getObjectSize issues a HEAD request, so it reads the size without transferring
 * the body.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.service;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

@Service
public class OriginaldateiDownloader {

    private final S3Client s3Client;
    private final String bucket;

    public OriginaldateiDownloader(S3Client s3Client,
            @Value("${libri.aws.bucket-originaldatei}") String bucket) {
        this.s3Client = s3Client;
        this.bucket = bucket;
    }

    /**
     * The {@code ResponseInputStream} must be closed. Otherwise, no new requests to the server can be executed.
     *
     * @return InputStream of the desired originaldatei object.
     */
    public InputStream download(String filePath) {
        // The returned stream is the live HTTP response body, so the caller owns it and must close
        // it, for example with try-with-resources.
        return s3Client.getObject(GetObjectRequest.builder()
                .bucket(bucket)
                .key(filePath)
                .build());
    }

    public Long getObjectSize(String filePath) {
        HeadObjectResponse headObjectResponse = s3Client.headObject(HeadObjectRequest.builder()
                .bucket(bucket)
                .key(filePath)
                .build());
        // This is the Content-Length the object store reports, in bytes.
        return headObjectResponse.contentLength();
    }

}
