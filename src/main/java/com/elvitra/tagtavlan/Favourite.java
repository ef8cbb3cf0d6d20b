/*
 * Holds a saved station view: its signature and name, a via-station filter, and three
 * include/exclude lists. It also offers two values derived from those lists and cached on first
 * use.
 */
package com.elvitra.tagtavlan;

import java.util.List;

class Favourite {
    public final String signature;
    public final String filterSignature;
    public final boolean trainsInclude;
    public final boolean productsInclude;
    public final boolean operatorsInclude;
    public final List<String> trains;
    public final List<String> products;
    public final List<String> operators;
    public String name;
    public String filterName;

    /**
     * Caches filled on first call and never recomputed, so they reflect the lists as they were at
     * that call. transient keeps them out of the serialized form.
     */
    private transient Boolean extfilter = null;
    private transient Integer extfilterId = null;

    Favourite(final String signature, final String name, final String filterSignature, final String filterName,
              final List trains, final boolean trainsInclude,
              final List products, final boolean productsInclude,
              final List operators, final boolean operatorsInclude) {
        this.signature = signature;
        this.name = name;
        this.filterSignature = filterSignature;
        this.filterName = filterName;
        this.trains = trains;
        this.trainsInclude = trainsInclude;
        this.products = products;
        this.productsInclude = productsInclude;
        this.operators = operators;
        this.operatorsInclude = operatorsInclude;
    }

    /**
     * True when any of the three lists has an entry. The via-station filter alone does not count.
     * Example: trains empty and products ["X"] gives true.
     */
    public boolean isExtfilter() {
        if (extfilter != null)
            return extfilter;
        extfilter = (trains != null && trains.size() > 0) ||
                (products != null && products.size() > 0) ||
                (operators != null && operators.size() > 0);
        return extfilter;
    }

    /**
     * Combines the three lists and their flags through Common.hashSortedLists and caches the int
     * after the first call.
     */
    public int getExtfilterId() {
        if (extfilterId != null)
            return extfilterId;
        extfilterId = Common.hashSortedLists(trains, trainsInclude,
                products, productsInclude,
                operators, operatorsInclude);
        return extfilterId;
    }
}
