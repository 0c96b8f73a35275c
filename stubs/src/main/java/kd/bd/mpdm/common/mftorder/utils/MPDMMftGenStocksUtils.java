// Stands in for the base library's MPDMMftGenStocksUtils: the process-plan properties that CheckManuOrderUtil reads.
package kd.bd.mpdm.common.mftorder.utils;

public class MPDMMftGenStocksUtils {
    public static StringBuilder manftechSelectProperties() {
        return new StringBuilder("id,manufactureorderid,mftentryseq,oprentryentity.oprno,oprentryentity.oprworkcenter");
    }
}
