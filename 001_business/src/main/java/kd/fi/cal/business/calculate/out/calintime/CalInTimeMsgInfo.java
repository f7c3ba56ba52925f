/*
 * Serializable carrier of material ids, the material-transaction flag, a percent value, the
 * request trace id captured at construction, and the subset of materials whose errors should be
 * cleared.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;

public class CalInTimeMsgInfo implements Serializable{

	private static final long serialVersionUID = 5678208382428040618L;
	private int percent = 80;
	private Set<Long> matIds= new HashSet<>(16);
	private Set<Long> clearErrorMatIds = new HashSet<>(16);
	private boolean matTrans = false;
	private String traceId = "";
	
	public CalInTimeMsgInfo(Set<Long> matIds,boolean matTrans,int percent,Set<Long> clearErrorMatIds){
		this.matIds = matIds;
		this.matTrans = matTrans;
		this.percent = percent;
		this.traceId = RequestContext.get().getTraceId();
		// Copies before intersecting, so the caller's set is unchanged; e.g. matIds {1,2} and
		// clearErrorMatIds {2,3} leave {2}.
		clearErrorMatIds = new HashSet<Long>(clearErrorMatIds);
		clearErrorMatIds.retainAll(this.matIds);
		this.clearErrorMatIds = clearErrorMatIds;
	}
	
	public Set<Long> getMatIds() {
		return matIds;
	}
	public void setMatIds(Set<Long> matIds) {
		this.matIds = matIds;
	}
	public boolean isMatTrans() {
		return matTrans;
	}
	public void setMatTrans(boolean matTrans) {
		this.matTrans = matTrans;
	}

	public int getPercent() {
		return percent;
	}

	public String getTraceId() {
		return traceId;
	}

	public Set<Long> getClearErrorMatIds() {
		return clearErrorMatIds;
	}
	
}
