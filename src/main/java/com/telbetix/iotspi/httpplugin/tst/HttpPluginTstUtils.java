/*
 * Builds minimal SezInterface and SubInterface implementations for command-line runs, plus helpers
 * that read and write a list of string tables by row index. Each anonymous object creates its maps
 * and tables lazily on first access and then keeps returning the same instance, so a caller can
 * fill a table through a getter and the change stays visible to later callers. Several interface
 * methods just throw UnsupportedOperationException.
 */
package com.telbetix.iotspi.httpplugin.tst;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubMessageInterface;
import Telbetix.smeui.iotspi.interfaces.SPIIoTFrameworkInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.stream.Collectors;

public class HttpPluginTstUtils {
     /**
      * Appends at most one row. An index more than one past the end still throws
      * IndexOutOfBoundsException on get. Always returns true.
      */
     public static boolean addValue(ArrayList<Hashtable<String,String>> confTable, int i, String var, String val){
        if(confTable.size() < i+1){
            confTable.add(new Hashtable<>());
        }
        confTable.get(i).put(var, val);
        return true;
    }
    /**
     * Grows the table like addValue before reading, so a missing row or key gives null. For
     * example, on an empty table with i = 0 one row is added and null is returned; with i = 2 one
     * row is added and get(2) throws IndexOutOfBoundsException.
     */
    public static String getValue(ArrayList<Hashtable<String,String>> confTable, int i, String var){
        if(confTable.size() < i+1){
            confTable.add(new Hashtable<>());
        }
        return confTable.get(i).get(var);
    }
    
    /**
     * getId and getName both return FAKESEZ. The session's conf has no way to add data, so its
     * getKeys returns an empty list and its getValue returns null for any key.
     */
    public static SezInterface createSez() { 
       
        return new SezInterface() {

            HashMap<String, SubInterface> subTable = null;
            SezConfInterface sezConf = null;
            
            @Override
            public String getId() {
                return "FAKESEZ";
            }
            @Override
            public HashMap<String, SubInterface> getSubTable() {
                // Created on first call and reused afterwards, so entries put through this getter
                // persist for later lookups.
                if(null == subTable) {
                    subTable = new HashMap<>();
                }
                return subTable;
            }
            @Override
            public String getName() {
                return getId();
            }
            @Override
            public boolean init(SPIIoTFrameworkInterface sptf, String string, String string1) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override
            public String getPluginClass() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override
            public int getType() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public String getTOgg() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public String getPgm() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public String getOgg() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            @Override
            public SezConfInterface getConf(){
                if(null == sezConf) {
                    // Built only once; later calls return the same conf object.
                    createConf();
                }
                return sezConf;
            }
            public void createConf(){
                    sezConf = new SezConfInterface(){
                        HashMap<String, String> vDataRow = null;

                        private void createData(){
                            if(null == vDataRow){
                                vDataRow = new HashMap<>();
                            }
                        }
                        @Override
                        public ArrayList<String> getKeys(){
                            createData();
                            // Copies the key set into a new ArrayList, so changes to the returned
                            // list leave the map untouched; key order follows the HashMap and is
                            // unspecified.
                            return vDataRow.keySet().stream().collect(Collectors.toCollection(ArrayList::new));
                        }
                        @Override
                        public String getValue(String key){
                            createData();
                            return vDataRow.get(key);
                        }
                        
                    };
                }

            @Override
            public void log(String message) {
                // Log messages go straight to standard output.
                System.out.println(message);
            }

            @Override
            public boolean checkServerSession() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }
    
    /**
     * The returned sub's getId always returns the subID passed in here.
     */
    public static SubInterface createSub(String subID) {
        return new SubInterface() {
           SubConfInterface conf = null;
           SubMessageInterface msg = null;

           @Override
            public String getId() {
                return subID;
            }

            @Override
            public SubConfInterface getConf() {
                if (null == conf) {
                    createConf();
                }
                return conf;
            }

            @Override
            public String getName() {
                return "FAKEName";
            }

            @Override
            public SubMessageInterface getMessage() {
                if (null == msg) {
                    // The message table starts with one empty row, unlike the conf table, so row 0
                    // can be used at once.
                    msg = new SubMessageInterface() {
                        ArrayList<Hashtable<String, String>> conf = null;

                        @Override
                        public ArrayList<Hashtable<String, String>> getConfTable() {
                            if (null == conf){
                                 conf = new ArrayList<>();
                                 conf.add(new Hashtable<>());
                            }
                                return conf;
                        }

                    };
                }
                return msg;
                
            }
            public void createConf(){
                conf = new SubConfInterface(){
                    ArrayList<Hashtable<String, String>> confTable;

                    // The conf table starts with no rows, so setValue and getValue throw
                    // IndexOutOfBoundsException until a row is added, for example by
                    // HttpPluginTstUtils.addValue with index 0.
                    @Override
                    public ArrayList<Hashtable<String, String>> getConfTable(){
                        if(null == confTable) {
                            confTable = new ArrayList<>();
                        }
                        return confTable;
                    }
                    @Override
                    public boolean setValue(String var, String val) {
                       // Writes only to row 0; other rows are reachable only through getConfTable.
                       getConfTable().get(0).put(var, val);
                         return true;
                    }
                    @Override
                    public String getValue(String var) {
                        return getConfTable().get(0).get(var);
                    }
                    
                    
                };
            }

               

            
        };
    }
    
}
