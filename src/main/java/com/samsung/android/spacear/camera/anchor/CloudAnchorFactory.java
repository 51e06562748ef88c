package com.samsung.android.spacear.camera.anchor;

/**
 * Creates the CloudAnchor implementation for the chosen service.
 */
public class CloudAnchorFactory {
    public static CloudAnchor create(CloudAnchorManager.CloudAnchorType type) {
        if (type == CloudAnchorManager.CloudAnchorType.GOOGLE) {
            return new GoogleCloudAnchor();
        }
        return new AzureCloudAnchor();
    }
}
