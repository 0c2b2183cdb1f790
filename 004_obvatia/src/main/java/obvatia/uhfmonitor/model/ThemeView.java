/*
 * Application-wide bean holding a theme colour suffix. After construction it applies blue through
 * change, which stores the colour with a leading dash, except green, which clears the value to
 * null. Because the bean is application scoped, one call to change or setColor affects every
 * session.
 */
package obvatia.uhfmonitor.model;

import obvatia.uhfmonitor.util.UhfMonitorLogger;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Named;

import java.io.Serializable;

@Named
@ApplicationScoped
public class ThemeView implements Serializable {
  private transient UhfMonitorLogger logger = new UhfMonitorLogger(getClass());
  
  enum COLOR {
    GREEN("green"),
    BLUE("blue"),
    ORANGE("orange"),
    RED("red");
    
    private String colorString;
    
    COLOR(String colorString){
      this.colorString = colorString;
    }
    
    public String getColorString(){
      return this.colorString;
    }
  }
  
  private String color;
    
  @PostConstruct
  public void setDefaultThemeColor() {
    // Going through change gives the default the dash prefix, so the initial value is "-blue".
    change(COLOR.BLUE.getColorString());  
  } 
  
  public String getColor() { 
      return color; 
  } 
 
  public void setColor(String color) { 
      this.color = color; 
  } 
   
  public void change(String color) { 	
    logger.warn("Setting theme color " + color);
    
    // Example: change("red") stores "-red" and change("green") stores null; any other string gets
    // the prefix, so null becomes "-null".
    if (COLOR.GREEN.getColorString().equals(color)) {
    	this.color = null;
    } else {
    	this.color = "-" + color; 
    }
  }
}
