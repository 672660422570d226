/*
 * Shows a form for adding a bin, given a bin type name in the intent extra binType. Save returns
 * the barcode text to the caller under binBarcode with RESULT_OK. Cancel just closes the screen.
 */
package com.drabevex.binscan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabevex.binscan.R;
import com.drabevex.binscan.entity.Bin;

public class AddBinActivity extends AppCompatActivity {
    private Button saveBinBttn;
    private Button cancelBttn;
    private TextView binBarcodeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bin);
        String binType = getIntent().getStringExtra("binType");
        // valueOf accepts only the exact name of a Bin.Type constant. Any other string throws
        // instead of returning a value.
        Bin.Type type = Bin.Type.valueOf(binType);
        if(type == null) {
            new AlertDialog.Builder(AddBinActivity.this).setTitle("Error")
                    .setMessage("Null bin type")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AddBinActivity.this.finish();
                                }
                            }
                    );
            return;
        }
        setTitle("Bin Scan - Add bin to property");
        binBarcodeTextView= (TextView) findViewById(R.id.binBarcodeTextView);
        saveBinBttn = (Button) findViewById(R.id.saveBinBttn);
        saveBinBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The barcode travels back in the result intent under the key binBarcode.
                returnIntent.putExtra("binBarcode", binBarcodeTextView.getText() != null ? binBarcodeTextView.getText().toString() : null);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        cancelBttn = (Button) findViewById(R.id.cancelBttn);
        cancelBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result as RESULT_CANCELED for a caller
                // that started this activity for a result.
                finish();
            }
        });
    }
}
