package tr.net.lorlabex.instagramanalysis.api.entity;

/**
 * An element of a target action's "comment_list".
 */
public class TargetActionComment extends BaseEntity {
}
