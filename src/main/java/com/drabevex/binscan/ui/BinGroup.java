/*
 * Groups bins of one type under a display label, and reports how many of them are flagged updated
 * out of the total.
 */
package com.drabevex.binscan.ui;

import com.drabevex.binscan.entity.Bin;

import java.util.ArrayList;
import java.util.List;

public class BinGroup { 
	  private Bin.Type type;
	  private String description;
	  private final List<Bin> children = new ArrayList<Bin>();  

  public BinGroup(String description, Bin.Type type) {
		super();
		this.description = description;
		this.type = type;
	}

	/**
	 * The label defaults to the type's own description.
	 */
	public BinGroup(Bin.Type type) {
	  this(type.getDescription(), type);
  }

	public List<Bin> getChildren() {
		return children;
	}

	public Bin.Type getType() {
		return type;
	}

	public void setType(Bin.Type type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Counts on every call, so the result reflects the current flags; for example, 3 children with
	 * 1 updated give "1/3".
	 */
	public Status getStatus() {
		int total = getChildren().size();
		int processed = 0;
		for (Bin bin : getChildren()) {
			if (bin.isUpdated()) {
				processed++;
			}
		}
		return new Status(processed, total);
	}
	
	/**
	 * The counts are fixed when the object is created, so later flag changes need a new getStatus
	 * call.
	 */
	public class Status {
		private int total;
		private int processed;
		public Status(int processed, int total) {
			super();
			this.total = total;
			this.processed = processed;
		}
		public int getTotal() {
			return total;
		}
		public int getProcessed() {
			return processed;
		}
		public String toString(){
			return ""+processed+"/"+total;
		}				
	}
}
