/*
 * Describes one holding relation: the holding company and the invested company, each by id, number
 * and name, plus a set of template ids and an adjustment-template flag. Fields are public and
 * mutable, and the getters only read them. An open property map carries extra values through put
 * and get.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelaModel {
        public long holdCompanyId;
        public String holdCompanyNum;
        public String holdCompanyName;
        public long invCompanyId;
        public String invCompanyNum;
        public String invCompanyName;
        public Set<Long> dispenseTmplIds = new HashSet<>();
        public boolean isUsedInvAdjElimTmpl = false;

        public Map<String,Object> property = new HashMap<>();

        public void put(String key,Object value){
            property.put(key,value);
        }

        /**
         * Unchecked cast, so T is whatever the caller assigns the result to; a missing key gives
         * null.
         */
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) property.get(key);
        }

        public long getHoldCompanyId() {
            return holdCompanyId;
        }

        public String getHoldCompanyNum() {
            return holdCompanyNum;
        }

        public String getHoldCompanyName() {
            return holdCompanyName;
        }

        public long getInvCompanyId() {
            return invCompanyId;
        }

        public String getInvCompanyNum() {
            return invCompanyNum;
        }

        public String getInvCompanyName() {
            return invCompanyName;
        }

        public Set<Long> getDispenseTmplIds() {
            return dispenseTmplIds;
        }

        public boolean isUsedInvAdjElimTmpl() {
            return isUsedInvAdjElimTmpl;
        }
    }
