/*
 * Contract for an item that reports a count together with a list type string.
 */
package tr.net.lorlabex.instagramanalysis.api.entity;

public interface ListDetail {

	int getCount();

	String getListType();
}
