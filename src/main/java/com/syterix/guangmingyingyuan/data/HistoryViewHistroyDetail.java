/*
 * Extends a view-history record with two integer type tags, viewType and footViewType, each 1
 * unless a constructor sets it.
 */
package com.syterix.guangmingyingyuan.data;

import com.syterix.mylibaquapaas.viewhistroy.ViewHistroyDetail;

public class HistoryViewHistroyDetail extends ViewHistroyDetail {

	public HistoryViewHistroyDetail(){
		
	}
	
	public int viewType = 1;
	public int footViewType = 1;
	
	public HistoryViewHistroyDetail(int type){
		viewType = type;
	}
	public HistoryViewHistroyDetail(int type,int footViewType){
		viewType = type;
		this.footViewType = footViewType;
	}
}
