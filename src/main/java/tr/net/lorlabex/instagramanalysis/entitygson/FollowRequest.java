/*
 * Adds nothing to BaseRelationshipRequest; it only gives that type a separate name.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

public class FollowRequest extends BaseRelationshipRequest {
}
