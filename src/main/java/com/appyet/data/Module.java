/*
 * A module's id and display name, filled by DataManager.
 */
package com.appyet.data;

public class Module
{
    public long   moduleId;
    public String name;
}
