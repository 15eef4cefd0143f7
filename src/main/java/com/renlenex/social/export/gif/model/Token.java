/*
 * Declares an empty model class used as the token call's response type.
 */
package com.renlenex.social.export.gif.model;

public class Token
{
}
