/*
 * Builds an ORM query filter on a material property from a multi-select "from" collection and an
 * optional single "to" material. With several selected materials it matches their primary keys
 * exactly. With one or none selected it builds a range on the material number, using the selected
 * material as the lower bound and the "to" material as the upper bound.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class MatFromToFilter {


    /**
     * Returns null when materialFrom is empty and materialTo is null, so callers must check before
     * combining the result. materialTo is ignored once more than one material is selected.
     * Example: one from material numbered A and a to material numbered C give number >= A and
     * number <= C.
     */
    public QFilter getMatFilter(DynamicObjectCollection materialFrom,DynamicObject materialTo,String matProp){

        QFilter matFilter = null;
        int size = materialFrom.size();
        if(size > 1){
            Set<Object> mset = getMulDataPK(materialFrom);
            matFilter = new QFilter(matProp,"in",mset);
        }else{
            String matNumProp = matProp + ".number";
            if(size==1 && materialTo!=null){
                String fromNum = materialFrom.get(0).getDynamicObject("fbasedataid").getString("number");
                String toNum = materialTo.getString("number");
                matFilter = new QFilter(matNumProp,">=",fromNum);
                matFilter.and(new QFilter(matNumProp,"<=",toNum));
            }else if(size==1 && materialTo==null){
                String fromNum = materialFrom.get(0).getDynamicObject("fbasedataid").getString("number");
                matFilter = new QFilter(matNumProp,">=",fromNum);
            }else if(size==0 && materialTo!=null){
                String toNum = materialTo.getString("number");
                matFilter = new QFilter(matNumProp,"<=",toNum);
            }

        }

        return matFilter;
    }


    /**
     * Reads the primary key of each row's fbasedataid base data into a set, so a material selected
     * twice yields one key.
     */
    private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
        Set<Object> pkSet = new HashSet<Object>(10);
        int size = mulColls.size();
        for(int i=0;i<size;i++)
        {
            Object pk = mulColls.get(i).getDynamicObject("fbasedataid").getPkValue();
            pkSet.add(pk);
        }
        return pkSet;
    }
}
