/*
 * Holds a sequence of expressions that is written in parentheses and separated by commas, as taken
 * by the right side of IN. The scalar getters and GetDataType read only the first element and
 * return defaults when the list is empty. The node reports itself as an operand.
 */
package gti.software.ExpEngine;

public class Exp_List_Obj extends Exp_N_Parameter_Function_Obj
{
  public Exp_List_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public int GetIntValue()
  {
     if (m_expList.size() > 0)
        return m_expList.get(0).GetIntValue();

     return 0;
  }

  @Override
  public double GetDoubleValue()
  {
     if (m_expList.size() > 0)
        return m_expList.get(0).GetDoubleValue();

     return 0;
  }

  @Override
  public String GetStringValue()
  {
     if (m_expList.size() > 0)
        return m_expList.get(0).GetStringValue();

     // An empty list gives the text "0", in line with the numeric 0 returned by the other getters.
     return "0";
  }

  @Override
  public Exp_Obj.Exp_Obj_Type GetType()
  {
    return Exp_Obj_Type.OPERAND_TYPE;
  }

  @Override
  public Exp_Obj.Exp_Data_Type GetDataType()
  {
     // The type of the first element stands for the whole list; an empty list reports NO_TYPE.
     if (m_expList.size() > 0)
        return m_expList.get(0).GetDataType();

     return Exp_Data_Type.NO_TYPE;
  }

  @Override
  public String Compose()
  {
     String tempString = "";
     // Commas go only between elements; e.g. children 1, 2 and 'a' compose as (1, 2, 'a'), and an
     // empty list composes as ().
     for (int tempCount = 0; tempCount < m_expList.size(); tempCount++)
     {
          tempString += m_expList.get(tempCount).Compose();
          if (tempCount < m_expList.size()-1)
             tempString += ", ";
     }
     return "(" + tempString + ")";
  }
  
  @Override
  public String GetName()
  {
      return "Exp_List_Obj";
  }
}
