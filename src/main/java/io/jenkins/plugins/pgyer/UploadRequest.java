/*
 * A mutable holder for one upload's job settings. UploadSupport.perform fills it field by field
 * and passes it to PgyerUploader.upload, with no validation.
 */
package io.jenkins.plugins.pgyer;

import hudson.util.Secret;

/**
 * Everything one upload needs from the job configuration.
 */
class UploadRequest {

    String credentialsId;
    Secret legacyApiKey;
    String baseDir;
    String filePattern;
    String buildType;
    String installType;
    String password;
    String description;
    String updateDescription;
    String channelShortcut;
    String installStartDate;
    String installEndDate;
    Boolean oversea;
    Integer processingTimeout;
}
