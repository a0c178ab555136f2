/*
 * Three credential strings for storage access, as parsed from a response.
 */
package com.solderio.egg.response.model;

public class OssTokenResponse {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
}
