/*
 * Test doubles for the plugin driver. addValue and getValue read and write a list of string rows,
 * growing it on demand. createSez returns a session stub: its id and name are a fixed string, its
 * sub table and configuration are created lazily, and log prints to stdout. Its other members
 * throw UnsupportedOperationException. createSub returns a sub whose conf table starts empty and
 * whose message table starts with one empty row.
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
     * Appends at most one row, and only when the table has fewer than i+1 rows, then puts into row
     * i. An empty table with i=0 gains row 0. An empty table with i=2 gains only row 0, and get(2)
     * then throws IndexOutOfBoundsException. Hashtable throws NullPointerException on a null var
     * or val. The method always returns true.
     */
    public static boolean addValue(ArrayList<Hashtable<String,String>> confTable,int i,String var,String val) {
        if (confTable.size() < i+1) confTable.add(new Hashtable<String,String>());
        confTable.get(i).put(var, val);
        return true;
    }
    
    /**
     * Has the same row-adding side effect as addValue, and returns null when var is absent from
     * row i.
     */
    public static String getValue(ArrayList<Hashtable<String,String>> confTable,int i,String var) {
        if (confTable.size() < i+1) confTable.add(new Hashtable<String,String>());
        return confTable.get(i).get(var);
    }
    
    public static SezInterface createSez() {
        return new SezInterface() {
            HashMap<String,SubInterface> subTable=null;
            SezConfInterface sezConf=null;
            @Override
            public String getId() {
                return "FAKESEZ";
            }

            @Override
            public HashMap<String, SubInterface> getSubTable() {
                // Created on first call, and that one map is returned from then on, so entries a
                // caller puts in it persist for later callers.
                if (null == subTable) {
                    subTable=new HashMap<String,SubInterface>();
                }
                return subTable;
            }                    
            

            @Override
            public String getName() {
                return getId();
            }

            @Override
            public boolean init(SPIIoTFrameworkInterface sptf, String name, String value) {
                // This and the other members that throw UnsupportedOperationException make the
                // stub fail if any code calls them.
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
            public SezConfInterface getConf() {
                if (null == sezConf) {
                    createConf();
                }    
                return sezConf;
            }
            
            // Called from getConf only while sezConf is null, so the configuration is built once.
            public void createConf() { 
                    sezConf=new SezConfInterface() {
                        // Nothing in this stub adds entries to the map, so getKeys yields an empty
                        // list and getValue yields null.
                        HashMap<String,String> vDataRow=null;
                        private void createData() {
                           if (null == vDataRow) vDataRow=new HashMap<String,String>(); 
                        }
                        @Override
                        public ArrayList<String> getKeys() {
                           createData();
                           // Copies the current keys into a new ArrayList.
                           return vDataRow.keySet().stream().collect(Collectors.toCollection(ArrayList::new));
                        
                        }

                        @Override
                        public String getValue(String key) {
                            createData();
                            return vDataRow.get(key);
                        }
                    }; 
            }

            @Override
            public void log(String message) {
                System.out.println(message);
            }

            @Override
            public boolean checkServerSession() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }
    
    /**
     * subID is captured by the anonymous class, and getId returns it unchanged.
     */
    public static SubInterface createSub(String subID) {
        return new SubInterface () {
                SubConfInterface conf=null;
                SubMessageInterface msg=null;
            
                @Override
                public String getId(){
                    return subID;
                }

                @Override
                    public SubConfInterface getConf() {
                    // Builds the configuration on first access and reuses it afterwards.
                    if (null == conf ) createConf();
                    return conf;
                }
           
                @Override
                public String getName() {
                    return "FAKEName";
                }    

                @Override
                    public SubMessageInterface getMessage() {
                        if (null == msg) {
                            msg=new SubMessageInterface(){
                                    // This field shadows the enclosing sub's conf field inside the
                                    // message object.
                                    ArrayList<Hashtable<String,String>> conf=null;

                                @Override
                                    public ArrayList<Hashtable<String,String>> getConfTable() {
                                        // Unlike the conf table, the message table is created
                                        // holding one empty row, so get(0) works at once.
                                        if (null == conf) {
                                            conf=new ArrayList<Hashtable<String,String>>(); 
                                            conf.add(new Hashtable<String,String>());
                                        }
                                        return conf;
                                    }
                                };
                        }
                        return msg;
                    }
                
                    public void createConf() {   
                        conf=new SubConfInterface() {
                        // Starts empty. Row 0 exists only after a caller adds it, for example
                        // addValue(getConfTable(), 0, ...).
                        ArrayList<Hashtable<String,String>> confTable;
 
                        @Override
                            public ArrayList<Hashtable<String,String>> getConfTable() {
                                if (null == confTable) {
                                    confTable = new ArrayList<Hashtable<String,String>>();             
                                }
                                return confTable;
                            }
             
                            @Override
                            public boolean setValue(String var, String val) {
                                // Both setValue and getValue always use row 0. On a table with no
                                // rows, get(0) throws IndexOutOfBoundsException.
                                getConfTable().get(0).put(var,val);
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
