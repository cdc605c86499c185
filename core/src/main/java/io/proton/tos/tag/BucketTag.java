package io.proton.tos.tag;

import io.proton.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "Result" of a bucket tagging reply. Nothing in it is read: a reply that parses is taken as
 * success, so every field is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketTag {
}
