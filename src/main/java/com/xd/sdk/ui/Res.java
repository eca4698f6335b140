/*
 * Maps resource names to the integer ids the Android build generates, so that code can find
 * resources by name at run time. Each resource type has a pair of methods: one takes a Context and
 * calls Resources.getIdentifier with that type and the context's package name, and the other gets
 * an application context from the current activity in ActivityManager and passes it on. Styleable
 * entries are not looked up through getIdentifier. Instead they are read by reflection from the
 * static fields of the package's R class.
 */
package com.xd.sdk.ui;

import android.content.Context;

import com.xd.sdk.ActivityManager;

import java.lang.reflect.Field;

/**
 * 资源ID获取静态类。
 */
public final class Res {

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers should
     * treat 0 as not found. The other Context-taking lookups below follow the same rule.
     */
    public static int anim(Context appCxt, String animName) {
        return appCxt.getResources().getIdentifier(animName, "anim", appCxt.getPackageName());
    }

    /**
     * Every overload without a Context relies on ActivityManager yielding a current activity at
     * the time of the call, and then uses that activity's application context.
     */
    public static int anim(String animName) {
        return anim(ActivityManager.getInstance().currentActivity().getApplicationContext(), animName);
    }

    public static int attr(Context appCxt, String attrName) {
        return appCxt.getResources().getIdentifier(attrName, "attr", appCxt.getPackageName());
    }

    public static int attr(String attrName) {
        return attr(ActivityManager.getInstance().currentActivity().getApplicationContext(), attrName);
    }

    public static int color(Context appCxt, String colorName) {
        return appCxt.getResources().getIdentifier(colorName, "color", appCxt.getPackageName());
    }

    public static int color(String colorName) {
        return color(ActivityManager.getInstance().currentActivity().getApplicationContext(), colorName);
    }

    public static int dimen(Context appCxt, String demenName) {
        return appCxt.getResources().getIdentifier(demenName, "dimen", appCxt.getPackageName());
    }

    public static int dimen(String demenName) {
        return dimen(ActivityManager.getInstance().currentActivity().getApplicationContext(), demenName);
    }

    public static int drawable(Context appCxt, String drawableName) {
        return appCxt.getResources().getIdentifier(drawableName, "drawable", appCxt.getPackageName());
    }

    public static int drawable(String drawableName) {
        return drawable(ActivityManager.getInstance().currentActivity().getApplicationContext(), drawableName);
    }

    /**
     * Returns the value of the generated int field named styleableName_attrName, for example
     * "MyView" with "title" gives the field MyView_title. That value is the attribute's position
     * inside the array that styleables returns for the same group.
     */
    public static int getStyleableFieldId(Context appCxt, String styleableName, String attrName) {

        // Builds the class name from the context's package name, so the R class must sit in that
        // package.
        String R = appCxt.getPackageName() + ".R";

        // 拼接成R文件中样式组样式属性内部类的属性名
        String fieldName = styleableName + "_" + attrName; // 样式属性名

        try {

            Class<?> clazz = Class.forName(R);

            // Only public member classes are returned, which is why the search below can find the
            // generated public styleable class.
            Class<?>[] classArr = clazz.getClasses();     // 获取R的内部类

            for (Class<?> classR : classArr) {

                if (classR.getSimpleName().equals("styleable")) {   // 内部类的名字样式组

                    Field[] fields = classR.getFields(); // 拿到所有属性

                    for (Field f : fields) {

                        if (f.getName().equals(fieldName)) {   // 查找效果属性id

                            // The field is static, so get takes a null receiver, and its int value
                            // is boxed to Integer before the cast.
                            return (Integer) f.get(null);

                        }

                    }

                }

            }

        } catch (Throwable e) {
            // A missing class or any other failure is printed and ignored, so the method falls
            // through to the same 0 it gives when no field matches.
            e.printStackTrace();
        }

        return 0;

    }

    public static int id(Context appCtx, String idName) {
        return appCtx.getResources().getIdentifier(idName, "id", appCtx.getPackageName());
    }

    public static int id(String idName) {
        return id(ActivityManager.getInstance().currentActivity().getApplicationContext(), idName);
    }

    public static int layout(Context appCtx, String layoutName) {
        return appCtx.getResources().getIdentifier(layoutName, "layout", appCtx.getPackageName());
    }

    public static int layout(String layoutName) {
        return layout(ActivityManager.getInstance().currentActivity().getApplicationContext(), layoutName);
    }

    public static int menu(Context appCtx, String menuName) {
        return appCtx.getResources().getIdentifier(menuName, "menu", appCtx.getPackageName());
    }

    public static int menu(String menuName) {
        return menu(ActivityManager.getInstance().currentActivity().getApplicationContext(), menuName);
    }

    public static int string(Context appCtx, String stringName) {
        return appCtx.getResources().getIdentifier(stringName, "string", appCtx.getPackageName());
    }

    public static int string(String stringName) {
        return string(ActivityManager.getInstance().currentActivity().getApplicationContext(), stringName);
    }

    public static int style(Context appCtx, String styleName) {
        return appCtx.getResources().getIdentifier(styleName, "style", appCtx.getPackageName());
    }

    public static int style(String styleName) {
        return style(ActivityManager.getInstance().currentActivity().getApplicationContext(), styleName);
    }

    /**
     * Returns the int array field named styleableName, which holds the attribute ids of that
     * styleable group.
     */
    public static int[] styleables(Context appCtx, String styleableName) {

        // The "$" is the binary name of the nested styleable class, so Class.forName loads it
        // directly without scanning R.
        String R_styleable = appCtx.getPackageName() + ".R$styleable";

        try {

            Class<?> clazz = Class.forName(R_styleable);

            Field[] fields = clazz.getFields(); // 拿到所有属性

            for (Field f : fields) {

                if (f.getName().equals(styleableName)) {   // 查找样式组的属性id数组

                    return (int[]) f.get(null);

                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Returns null both when no field has the name and when loading or reading fails.
        return null;

    }

}
