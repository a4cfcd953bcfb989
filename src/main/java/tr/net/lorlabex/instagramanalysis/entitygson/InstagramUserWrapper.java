/*
 * Holds one InstagramUserV3 in a field named node.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

public class InstagramUserWrapper {

    private InstagramUserV3 node;

    public InstagramUserV3 getNode() {
        return node;
    }

    public void setNode(InstagramUserV3 node) {
        this.node = node;
    }
}
