/*
 * Callback through which a chosen bin type is reported to a listener.
 */
package com.drabevex.binscan.ui;

import com.drabevex.binscan.entity.Bin;

public interface BinTypeSelectionListener {
    void onBinTypeSelected(Bin.Type binType);
}
