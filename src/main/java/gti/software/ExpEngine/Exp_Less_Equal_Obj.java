/*
 * Evaluates whether the left child expression is less than or equal to the right and returns the
 * answer as an int, 1 or 0. LoadChildInfo from the relational base loads the operand values and
 * the m_operationType code, and the switch picks which typed pair of fields to compare. Compose
 * writes the node back as text with <=.
 */
package gti.software.ExpEngine;

public class Exp_Less_Equal_Obj extends Exp_Binary_Relational_Obj
{
  public Exp_Less_Equal_Obj(Exp_Obj inLeft, Exp_Obj inRight, int inStart, int inStop)
  {
    super(inLeft, inRight, inStart, inStop);
  }
  
  public Exp_Less_Equal_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public int GetIntValue()
  {
    // LoadChildInfo has to run first, since it fills the fields and the code used below; a false
    // return gives 0.
    if (LoadChildInfo()) 
    {
        switch (m_operationType)
        {
            case 9:     // int left, int right

                if (m_valueIntLeft <= m_valueIntRight)
                   return 1;
                break;

            case 10:    // double left, int right

                if (m_valueDoubleLeft <= m_valueIntRight)
                   return 1;
                break;

            case 17:    // int left, double right

                if (m_valueIntLeft <= m_valueDoubleRight)
                   return 1;
                break;

            case 18:    // double left, double right

                if (m_valueDoubleLeft <= m_valueDoubleRight)
                   return 1;
                break;

            // Strings go to CompareStrings with the LESS_EQUAL token, and its result passes
            // through NormalizeBoolean.
            case 36:    // string left, string right

               return Exp_Utilities.NormalizeBoolean(
                                 Exp_Utilities.CompareStrings(m_valueStringLeft,
                                                   m_valueStringRight, Exp_Obj.Exp_Token_Type.LESS_EQUAL));
        }
    }
    // Reached on a failed comparison, a false LoadChildInfo, or an unlisted code; e.g. 2.5 <= 2
    // under case 10 gives 0.
    return 0;
  }
  
  @Override
  public Exp_Obj.Exp_Priorities GetPriority()
  {
      return Exp_Obj.Exp_Priorities.GREATER_LESS_PRIORITY;
  }
  
  @Override
  public String Compose()
  {
      return BinaryCompose("<=");
  }
  
  @Override
  public String GetName()
  {
      return "Exp_Less_Equal_Obj (<=)";
  }
}
