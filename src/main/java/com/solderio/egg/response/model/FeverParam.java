package com.solderio.egg.response.model;

/**
 * Weights of head, clavicle, oxter and palm, then the benchmark.
 */
public class FeverParam {
    private int p1;
    private int p2;
    private int p3;
    private int p4;
    private int p5;

    public int getP1() {
        return p1;
    }

    public int getP2() {
        return p2;
    }

    public int getP3() {
        return p3;
    }

    public int getP4() {
        return p4;
    }

    public int getP5() {
        return p5;
    }
}
