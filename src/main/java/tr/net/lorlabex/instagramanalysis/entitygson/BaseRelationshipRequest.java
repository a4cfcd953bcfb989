package tr.net.lorlabex.instagramanalysis.entitygson;

/**
 * Common base of the follow and unfollow request types.
 */
public class BaseRelationshipRequest {
}
