/*
 * Turns a JSON list of mediation network entries into AFMedNetwork objects, each holding a display
 * name, an adapter class name, an integer id and a map of string parameters. Two static factories
 * apply the same per-entry parsing, one to JSON text and one to an already parsed array. The
 * constructor is private, so these factories are the only way to create instances. The
 * interstitial code walks the resulting list in order, loading each adapter class by name and
 * handing it the parameter map.
 */
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.appbooster.jar.af_Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AFMedNetwork
{
    private static final String CLASS_TAG = "AFMedNetwork";
    
    private String m_name;
    private String m_className;
    private int m_networkId;
    private Map<String,String> m_parameters;
    
    /**
     * Parses text holding a JSON array; text that is not an array yields an empty list. Entries
     * keep their source order, and duplicates are kept. A missing name, class, id or parameters
     * key throws inside the loop. That ends parsing at that entry, so only the entries before it
     * are returned.
     */
    public static ArrayList<AFMedNetwork> networksFromJson(String json) 
    {
    	ArrayList<AFMedNetwork> networks = new ArrayList<AFMedNetwork>();
    	
		try 
		{
			JSONArray jsonNetworks = new JSONArray(json);
			for (int curIndex = 0; curIndex < jsonNetworks.length(); curIndex++)
			{
				JSONObject jsonCurNetwork = jsonNetworks.getJSONObject(curIndex);
				
				// get fields
				String name = jsonCurNetwork.get("name").toString();
				String className = jsonCurNetwork.get("class").toString();
				String id = jsonCurNetwork.get("id").toString();
				// The parameters value is reparsed from its text, so it must be a JSON object. An
				// array such as [] throws here and stops the loop, just as a missing key does.
				JSONObject jsonParameters = new JSONObject(jsonCurNetwork.get("parameters").toString());
				
				if (name == null || className == null || id == null)
				{
					af_Log.d(CLASS_TAG,"ignoring incomplete network definition for json: " + jsonCurNetwork);
				}
				else
				{
		            // add parameters map
		            HashMap<String,String> parameters = new HashMap<String,String>();
		            Integer networkId = 0;
		            if (jsonParameters != null)
		            {
		                 for (Iterator<?> iter = jsonParameters.keys(); iter.hasNext();)
		                 {
		                      String n = (String) iter.next();
		                      parameters.put(n, jsonParameters.getString(n));
		                 }
		            }
		             
		            // try to parse network id to an integer
		            try
		            {
		            	// Only a bad id is skipped entry by entry. An id of "42" gives 42 and the
		            	// entry is added. An id of "4x" throws NumberFormatException, which is
		            	// logged, and the loop goes on with the next entry.
		            	networkId = Integer.parseInt(id);
		            	
		    			af_Log.d(CLASS_TAG,"add network with " + 
		            			"name=" + name + ", " +
		            			"className=" + className + ", " +
		            			"id=" + networkId + ", " +
		            			"parameters=" + parameters);
		    			
		            	AFMedNetwork network = new AFMedNetwork(name, className, networkId, parameters);
		            	networks.add(network);
		            }
		            catch(Exception e)
		            {
		    			af_Log.d(CLASS_TAG, "exception parsing network ID for json " + jsonCurNetwork);
		            }
				}
			}
		}
		catch(Exception e)
		{
			af_Log.d(CLASS_TAG,"exception in networksFromJson(): " + e.toString());
		}
		
		return networks;
    }
    
    /**
     * Applies the same per-entry rules as networksFromJson to an array that is already parsed. A
     * null array throws on length(), which is caught and yields an empty list.
     */
    public static ArrayList<AFMedNetwork> networksFromJsonArray(JSONArray jsonNetworks) 
    {
    	ArrayList<AFMedNetwork> networks = new ArrayList<AFMedNetwork>();
    	    	
		try 
		{
			for (int curIndex = 0; curIndex < jsonNetworks.length(); curIndex++)
			{
				JSONObject jsonCurNetwork = jsonNetworks.getJSONObject(curIndex);
				
				// get fields
				String name = jsonCurNetwork.get("name").toString();
				String className = jsonCurNetwork.get("class").toString();
				String id = jsonCurNetwork.get("id").toString();
				JSONObject jsonParameters = new JSONObject(jsonCurNetwork.get("parameters").toString());
				
				if (name == null || className == null || id == null)
				{
					af_Log.d(CLASS_TAG,"ignoring incomplete network definition for json: " + jsonCurNetwork);
				}
				else
				{
		            // add parameters map
		            HashMap<String,String> parameters = new HashMap<String,String>();
		            Integer networkId = 0;
		            if (jsonParameters != null)
		            {
		                 for (Iterator<?> iter = jsonParameters.keys(); iter.hasNext();)
		                 {
		                      String n = (String) iter.next();
		                      parameters.put(n, jsonParameters.getString(n));
		                 }
		            }
		             
		            // try to parse network id to an integer
		            try
		            {
		            	networkId = Integer.parseInt(id);
		            	
		    			af_Log.d(CLASS_TAG,"add network with " + 
		            			"name=" + name + ", " +
		            			"className=" + className + ", " +
		            			"id=" + networkId + ", " +
		            			"parameters=" + parameters);
		    			
		            	AFMedNetwork network = new AFMedNetwork(name, className, networkId, parameters);
		            	networks.add(network);
		            }
		            catch(Exception e)
		            {
		    			af_Log.d(CLASS_TAG, "exception parsing network ID for json " + jsonCurNetwork);
		            }
				}
			}
		}
		catch(Exception e)
		{
			af_Log.d(CLASS_TAG,"exception in networksFromJson(): " + e.toString());
		}
		
		return networks;
    }
    
    /**
     * Private, so instances come only from the two parsers, which always supply a parsed integer
     * id and a non-null parameter map.
     */
    private AFMedNetwork(String name, String className, int networkId, Map<String,String> parameters) 
    {
    	m_name = name;
    	m_className = className;
    	m_networkId = networkId;
    	m_parameters = parameters;
    }
    
    //-----------------------------------------------------------------------------------------
	//------------------------------------ Getters ------------------------------------------
	//-----------------------------------------------------------------------------------------
 
    public String getName() 
    {
		return m_name;
    }

    public String getClassName() 
    {
		return m_className;
    }

    public int getNetworkid()
    {
		return m_networkId;
    }

    /**
     * Returns the parser's own map, not a copy, so a caller that changes it changes this network's
     * parameters.
     */
    public Map<String,String> getParameters() 
    {
		return m_parameters;
    }

}
