/*
 * A navigation node that also carries a VOD movie (null by default) and a document id.
 */
package com.syterix.guangmingyingyuan.data;

import com.syterix.mylibaquapaas.navigation.NodeEx;
import com.syterix.mylibaquapaas.vod.VODMovieEx;

public class ListenMovie extends NodeEx {
	public VODMovieEx movie = null;
	public String doc_id;
}
