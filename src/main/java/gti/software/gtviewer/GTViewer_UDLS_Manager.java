/*
 * Reads a line-style definition text file into definitions keyed both by upper-cased name and by
 * numeric id, then prepares their components. InitializeWithFile calls LoadUdlsFile and runs
 * Initialize only when that returns true. Loading walks the file line by line: a bracketed header
 * starts a definition, StyleId registers it by id, Component starts a linear or text component,
 * and any other attr=value line goes to the current component's SetProperty. Initialize then runs
 * each component's Initialize and drops from the id map any definition holding a text component
 * with no spacing and zero Flag.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class GTViewer_UDLS_Manager
{
	//the file name of the UDLS file
	public String Filename;

	//the collection of the UDLS definitions, indexed by the UDLS name
	public HashMap<String, GTViewer_UDLS_Definition> udlsNameMap;

	//the collection of the UDLS definitions, indexed by the UDLS ID
	public HashMap<Integer, GTViewer_UDLS_Definition> udlsIdMap;

	public boolean Initialize(GTViewer_Log log, GTViewer_Font_Manager fontManager)
	{
            // A false result from a component's Initialize, such as a text font that is not found,
            // does not change the definition here.
            for (String name : this.udlsNameMap.keySet())
            {
                GTViewer_UDLS_Definition def = this.udlsNameMap.get(name);

                for (GTViewer_UDLS_Component comp : def.ComponentList)
                {
                    comp.Initialize(fontManager);
                    if (comp.ComponentType == 1) //Text
                    {
                        GTViewer_UDLS_Text_Component tcomp = (GTViewer_UDLS_Text_Component)comp;
                        // a text component without spacing or flag makes the definition invalid
                        if (tcomp.BeforeSpace <= 0f && tcomp.AfterSpace <= 0f && tcomp.Flag == 0)
                        {
                            // Only the id map loses the definition, so GetUdlsById returns null
                            // for it while GetUdlsByName still finds it; break skips its remaining
                            // components.
                            this.udlsIdMap.remove(def.UdlsId);
                            log.Add(0, "UDLS definition is not valid: " + def.Name + " (" + Integer.toString(def.UdlsId) + ")");
                            break;
                        }
                    }
                }
            }

            return true;
	}

	public boolean InitializeWithFile(String fileName, GTViewer_Font_Manager fontManager, float scale, GTViewer_Log log, Context context)
	{
            this.Filename = fileName;
            if (this.LoadUdlsFile(fileName, scale, log, context))
            {
                this.Initialize(log, fontManager);
                return true;
            }
            else
            {
                return false;
            }
	}

	//load the UDLS from UDLS file
	public boolean LoadUdlsFile(String filename, float scale, GTViewer_Log log, Context context)
	{
            if (filename.equals(""))
            {
                return false;
            }

            FileInputStream inputStream = null;
            InputStreamReader reader = null;
            BufferedReader textReader = null;
            GTViewer_UDLS_Definition udls = null;
            GTViewer_UDLS_Component comp = null;

            try 
            {
                inputStream = new FileInputStream(filename);
                reader = new InputStreamReader(inputStream);
                textReader = new BufferedReader(reader);

                while (true)
                {
                    String line = textReader.readLine();
                    if (line == null)
                    {
                        break;
                    }

                    line = line.trim();
                    if (line.equals("") || line.startsWith("#"))
                    {
                        // empty or comment
                        continue;
                    }

                    if (line.startsWith("["))
                    {
                        // UDLS definition name
                        if (!line.endsWith("]"))
                        {
                            continue;
                        }
                        // Strips the brackets and upper-cases: "[dash]" of length 6 becomes
                        // "dash]" then "dash", stored as "DASH". The Linestyle Definitions header
                        // leaves the current definition and component as they were.
                        String udlsName = line.substring(1).substring(0, line.length() - 2).toUpperCase();
                        if (udlsName.compareToIgnoreCase("Linestyle Definitions") == 0)
                        {
                            continue;
                        }
                        else
                        {
                            GTViewer_UDLS_Definition tmpUdls = this.udlsNameMap.get(udlsName);
                            if (tmpUdls != null)
                            {
                                // Ignore multiple definitions with the same name.
                                udls = null;
                                // Setting udls to null makes every line up to the next header skip
                                // at the udls == null check, so the first definition with a given
                                // name wins.
                                continue;
                            }
                            // Id 0 stays until a StyleId line sets it; a definition without one is
                            // reachable only by name.
                            udls = new GTViewer_UDLS_Definition(udlsName, 0);
                            this.udlsNameMap.put(udlsName, udls);
                        }
                        // Clearing comp stops the new section's property lines from reaching the
                        // previous definition's last component.
                        comp = null;
                        continue;
                    }

                    if (udls == null)
                    {
                        continue;
                    }

                    AttrValuePair pair = GTI_Utilities.SplitAttrValue(line);
                    // Lines whose split gives null or an empty attribute or value are ignored.
                    if (pair == null || pair.Attr.compareToIgnoreCase("") == 0 || pair.Value.compareToIgnoreCase("") == 0)
                    {
                        continue;
                    }

                    if (pair.Attr.compareToIgnoreCase("StyleId") == 0)
                    {
                        // A malformed number throws NumberFormatException, which neither catch
                        // below handles, so it leaves this method; a repeated id replaces the
                        // earlier entry in udlsIdMap.
                        udls.UdlsId = Integer.parseInt(pair.Value);
                        this.udlsIdMap.put(udls.UdlsId, udls);
                    }
                    else if (pair.Attr.compareToIgnoreCase("Component") == 0)
                    {
                        // this is the start of a new component
                        if (pair.Value.compareToIgnoreCase("Linear") == 0)
                        {
                            comp = new GTViewer_UDLS_Linear_Component(scale);
                            udls.ComponentList.add(comp);
                        }
                        else if (pair.Value.compareToIgnoreCase("Text") == 0)
                        {
                            comp = new GTViewer_UDLS_Text_Component(scale);
                            udls.ComponentList.add(comp);
                        }
                        else
                        {
                            // An unknown component type clears comp, so its property lines are
                            // dropped rather than applied to the previous component.
                            comp = null;
                        }
                    }
                    else
                    {
                        // the line defines one property for the component
                        if (comp != null)
                        {
                            // The handled result is ignored; a GTI_Exception here ends reading at
                            // the catch below, keeping what was already parsed.
                            comp.SetProperty(pair.Attr, pair.Value, context);
                        }
                    }
                }	
            }
            catch (IOException e)
            {
                Log.e("GTViewer", e.toString());

            }
            catch (GTI_Exception e) 
            {
                Log.e("GTViewer", e.toString());
            }
            finally 
            {
                try 
                {
                    if (textReader != null)
                    {
                        textReader.close();
                    }
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                    if (reader != null)
                    {
                        reader.close();
                    }
                } 
                catch (IOException ex) 
                {
                    // don't do anything
                }
            }

            // True is returned whenever the name was non-empty, including after a caught
            // exception, so Initialize still runs on the partly loaded data.
            return true;
	}

	public GTViewer_UDLS_Definition GetUdlsByName(String name)
	{
            // Names are stored upper-cased, so this lookup ignores case.
            return this.udlsNameMap.get(name.toUpperCase());
	}

	public GTViewer_UDLS_Definition GetUdlsById(int id)
	{
            return this.udlsIdMap.get(id);
	}

	/**
	 * Clears both maps; Filename is kept.
	 */
	public void Reset()
	{
            this.udlsNameMap.clear();
            this.udlsIdMap.clear();
	}

	public GTViewer_UDLS_Manager()
	{
            this.Filename = "";
            this.udlsNameMap = new HashMap<String, GTViewer_UDLS_Definition>(25);
            this.udlsIdMap = new HashMap<Integer, GTViewer_UDLS_Definition>(25);
	}
}
