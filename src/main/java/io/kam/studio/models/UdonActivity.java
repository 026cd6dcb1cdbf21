/*
 * One notification or feed entry: who acted, a key naming the event, the tracked object, the owner
 * and the recipient, and any related collage, collection or local collage.
 */
package io.kam.studio.models;

public class UdonActivity {
    public long id;
	public long timestamp;
	public User user;
	public String key;
	public long trackable_id;
	public String trackable_type;
	public long owner_id;
	public String owner_type;
	public User recipient_user;
	public String recipient_id;
	public String recipient_type;
	public String created_at;
	public Parameters parameters;
	public Collage collage;
	public Collection collection;
	public LocalCollage local_collage;

	public static class Parameters {
		public long collage_id;
		public String body;
	}
}
