/*
 * Immutable record of one stock product: all six fields are final, set once by the constructor and
 * exposed only through getters.
 */
package br.com.fenrora.models;

public class StockProduct {

    private final long id;
    /**
     * Price and quantity are doubles, so decimal amounts may not be held exactly.
     */
    private final double priceSale;
    private final String name;
    /**
     * timeReg is a plain long whose unit this class does not fix.
     */
    private final long timeReg;
    private final String unit;
    private final double qtd;

    public StockProduct(long id, double priceSale, String name, long timeReg, String unit, double qtd) {
        this.id = id;
        this.priceSale = priceSale;
        this.name = name;
        this.timeReg = timeReg;
        this.unit = unit;
        this.qtd = qtd;
    }

    public long getId() {
        return id;
    }

    public double getPriceSale() {
        return priceSale;
    }

    public String getName() {
        return name;
    }

    public long getTimeReg() {
        return timeReg;
    }

    public String getUnit() {
        return unit;
    }

    public double getQtd() {
        return qtd;
    }
}
