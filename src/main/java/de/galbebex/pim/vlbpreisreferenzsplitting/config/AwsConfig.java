/*
 * Builds the S3, SQS, SNS and CloudWatch clients, all configured the same way from three
 * properties. With use-localstack true, every client points at the localstack endpoint and gets no
 * explicit region. Otherwise each client uses region eu-central-1 with the default endpoint. A
 * credentials provider bean exists only when use-aws-profile is true. Each client method takes
 * that provider as an optional dependency and sets it only when it is present, so without it the
 * SDK's default credential lookup applies.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.config;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.SnsClientBuilder;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;

@Slf4j
@Configuration
public class AwsConfig {

  @Value("${libri.aws.localstack-endpoint:http://localstack:4566}")
  private String localstackEndpoint;

  /**
   * This has no default, so startup fails when the property is missing.
   */
  @Value("${libri.aws.use-localstack}")
  private boolean useLocalstack;

  /**
   * This is required even when no profile is used, because it has no default value.
   */
  @Value("${libri.aws.aws-profile-name}")
  private String awsProfileName;

  /**
   * use-aws-profile: true means that the profile given at libri.aws.aws-profile-name is used to
   * create an AwsCredentialsProvider from ProfileCredentialsProvider.create(awsProfileName).
   * Otherwise no explicit AwsCredentialsProvider is given to the clients.
   */
  @Bean
  @ConditionalOnProperty(prefix = "libri.aws", value = "use-aws-profile", havingValue = "true")
  @Primary
  public AwsCredentialsProvider credentialsProvider() {
    // @Primary makes this provider win if another AwsCredentialsProvider bean is also present.
    log.info("Using AWS profile with name: {}", awsProfileName);
    return ProfileCredentialsProvider.create(awsProfileName);
  }

  @Bean
  public S3Client s3Client(@Autowired(required = false) AwsCredentialsProvider awsCredentialsProvider) {
    S3ClientBuilder builder = S3Client.builder();
    // The localstack branch replaces the endpoint and sets no region; the else branch sets the
    // region and keeps the default endpoint.
    if (useLocalstack) {
      builder.endpointOverride(URI.create(localstackEndpoint));
	} else {
      builder.region(Region.EU_CENTRAL_1);
    }
    // This is null when use-aws-profile is not true, because the injection is optional.
    if (awsCredentialsProvider != null) {
		builder.credentialsProvider(awsCredentialsProvider);
	}
    return builder.build();
  }

	  /**
	   * Same endpoint, region and credentials choice as the S3 client.
	   */
	  @Bean
	  public SqsClient sqsClient(@Autowired(required = false) AwsCredentialsProvider awsCredentialsProvider) {
	    SqsClientBuilder builder = SqsClient.builder();
	    if (useLocalstack) {
	      builder.endpointOverride(URI.create(localstackEndpoint));
		} else {
	      builder.region(Region.EU_CENTRAL_1);
	    }
	    if (awsCredentialsProvider != null) {
		  builder.credentialsProvider(awsCredentialsProvider);
	    }
	    return builder.build();
	}

	/**
	 * Same endpoint, region and credentials choice as the S3 client.
	 */
	@Bean
	public SnsClient snsClient(@Autowired(required = false) AwsCredentialsProvider awsCredentialsProvider) {
		SnsClientBuilder builder = SnsClient.builder();
		if (useLocalstack) {
			builder.endpointOverride(URI.create(localstackEndpoint));
		} else {
			builder.region(Region.EU_CENTRAL_1);
		}
		if (awsCredentialsProvider != null) {
			builder.credentialsProvider(awsCredentialsProvider);
		}
		return builder.build();
	}

	/**
	 * Same endpoint, region and credentials choice as the S3 client.
	 */
	@Bean
	public CloudWatchClient cloudWatchClient(
			@Autowired(required = false) AwsCredentialsProvider awsCredentialsProvider) {
		CloudWatchClientBuilder builder = CloudWatchClient.builder();
		if (useLocalstack) {
			builder.endpointOverride(URI.create(localstackEndpoint));
		} else {
			builder.region(Region.EU_CENTRAL_1);
		}
		if (awsCredentialsProvider != null) {
			builder.credentialsProvider(awsCredentialsProvider);
		}
		return builder.build();
	}
}
