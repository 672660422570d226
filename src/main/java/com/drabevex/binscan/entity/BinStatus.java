package com.drabevex.binscan.entity;

/**
 * Holds a fixed count of processed bins against requested bins for one bin type, as built by
 * Property.getBinStatus.
 */
public class BinStatus {

	private int processed;
	private int total;

	Bin.Type type;

	public int getProcessed() {
		return processed;
	}

    public Bin.Type getType() {
        return type;
    }

    public int getTotal() {
		return total;
	}

	public BinStatus(int processed, int total,Bin.Type type) {
		this.processed = processed;
		this.total = total;
		this.type=type;
	}

	@Override
	public String toString() {
		return processed + "/" + total;
	}

	/**
	 * Requires exact equality, so 3 of 2 reports false, and 0 of 0 reports true.
	 */
	public boolean isCompleted() {
		return processed == total;
	}

}
