package org.talnolin.props;

import org.talnolin.utils.PropsUtil;

/**
 * @description : Props for User class 
 */
public class PropsObject {
    public static void printStatic() {
        // Always reads org/talnolin/props/PropsObject.properties, even when called for a subclass.
        final String msg = PropsUtil.get(PropsObject.class.getName(), "prop.message");
        System.out.println(">>> static get(prop.message) : " + msg);
    }
    
    public void printProps() {
        // Uses the runtime class, so a subclass reads its own properties file.
        final String msg = PropsUtil.get(this.getClass().getName(), "prop.message");
        System.out.println(">>> instance get(prop.message) : " + msg);
    }
}
