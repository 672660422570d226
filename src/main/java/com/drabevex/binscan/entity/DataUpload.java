package com.drabevex.binscan.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of an upload: the bins and comments changed on this device.
 */
public class DataUpload {

    private List<Bin> bins = new ArrayList<Bin>();
    private List<PropertyComment> comments = new ArrayList<PropertyComment>();

    public void addBin(Bin bin) {
        bins.add(bin);
    }

    public void addComment(PropertyComment comment) {
        comments.add(comment);
    }

    public List<Bin> getBins() {
        return bins;
    }

    public List<PropertyComment> getComments() {
        return comments;
    }
}
