/*
 * Generates the ORMLite table configuration file for the six entity classes and writes it to the
 * path given as the first program argument.
 */
package com.drabevex.binscan.tools;

import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.BinRequest;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.PropertyComment;
import com.drabevex.binscan.entity.SystemPrefs;
import com.drabevex.binscan.entity.Tenant;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;

/** Writes res/raw/ormlite_config.txt: mvn -q test-compile exec:java@ormlite-config */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    public static void main(String[] args) throws Exception {
        // The output path is args[0], so a run with no argument fails before anything is written.
        writeConfigFile(new File(args[0]), new Class<?>[]{Property.class, BinRequest.class, Bin.class,
                PropertyComment.class, Tenant.class, SystemPrefs.class});
    }
}
