/*
 * Plain string fields grouped as an S3 policy; the class has no behavior.
 */
package io.kam.studio.models;

public class S3Policy {
	public String access_key;
	public String policy;
	public String signature;
	public String key;
	public String acl;
	public String bucket;
	public String expiration;
	public String sas;
}
