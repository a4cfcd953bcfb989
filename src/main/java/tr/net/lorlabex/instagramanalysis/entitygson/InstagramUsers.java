/*
 * Holds a list of InstagramUserWrapper items in edges; it has no accessors.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

import java.util.List;

public class InstagramUsers {

    private List<InstagramUserWrapper> edges;

}
