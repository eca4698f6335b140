/*
 * Numbers the moment screens and maps a raw integer code to a publish flag and a component string
 * by comparing against each constant's type. Codes outside 0–4 give false and an empty string;
 * COMMON (0) also maps to the empty string.
 */
package com.tds.moment;

public enum MomentComponent {

    COMMON(0),
    MOMENT(1),
    VIDEO(2),
    USER(3),
    SCENE(4);

    final int type;

    MomentComponent(int type){
        this.type = type;
    }

    public static boolean isPublish(int name){
        return name == VIDEO.type || name == MOMENT.type;
    }

    public static String toComponent(int name){
        if(name == MOMENT.type)
            return "moment-editor";
        else if(name == VIDEO.type){
            return "video-editor";
        }else if(name == USER.type){
            return "user";
        }else if(name == SCENE.type){
            return "entry";
        }else{
            return "";
        }
    }

}
