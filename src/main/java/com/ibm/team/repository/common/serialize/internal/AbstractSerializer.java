/*
 * Base for serializers that keeps the media type, the format flag and the URI serializer that
 * subclasses use. It also offers entity escaping of text, and a check plus a conversion that swap
 * a full item for its handle when the expected type is not an item type.
 */
package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.serialize.IPrimitiveRegistry;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.transport.HttpUtil;

import org.eclipse.emf.ecore.EObject;

public abstract class AbstractSerializer implements ISerializer2
{
   protected static final IPrimitiveRegistry PrimitiveReg=IPrimitiveRegistry.INSTANCE;
   private final HttpUtil.MediaType _mType;
   private final boolean _format;
   protected final IURISerializer _uriSerializer;

   /**
    * Both the media type and the URI serializer are required and fail fast when null, so the
    * getters never return null.
    */
   AbstractSerializer(HttpUtil.MediaType mType, boolean format, IURISerializer uriSerializer)
   {
      if (mType==null) throw new IllegalArgumentException("MediaType must not be null");
      if (uriSerializer==null) throw new IllegalArgumentException("URI Serializer must not be null");
      _mType=mType;
      _format=format;
      _uriSerializer=uriSerializer;
   }

   public HttpUtil.MediaType getMediaType()
   {
      return _mType;
   }

   public boolean format()
   {
      return _format;
   }

   protected String encode(String text, boolean full)
   {
      // The ampersand is replaced first; otherwise the ampersands produced by the later entity
      // replacements would be escaped again. Example: "<" becomes "&lt;", not "&amp;lt;".
      text = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
      // Full mode also escapes quotes, apostrophes and slashes. For example, a/"b" becomes
      // a&#x2F;&quot;b&quot;, while basic mode leaves that text unchanged.
      if (full)
         text = text.replaceAll("\"", "&quot;").replaceAll("'", "&#x27;").replaceAll("/", "&#x2F;");
      return text;
   }

   /**
    * Returns true only for a non-null IItem whose expected type is not IItem or a subtype. For
    * example, a handle type as the expected type gives true.
    */
   protected boolean shouldMorphItemToHandle(EObject eObject, Class expectedType)
   {
      if(eObject == null)
      {
         return false;
      }
      if(!(eObject instanceof IItem))
      {
         return false;
      }
      // if the expected type is the item then don't morph
      if(IItem.class.isAssignableFrom(expectedType))
      {
         return false;
      }
      return true;
   }

   public EObject morphItemToHandle(EObject item)
   {
      if(item == null)
      {
         return null;
      }
      // The cast treats the item's handle as an EObject, so the result can stand in the EMF tree
      // in the item's place.
      return (EObject) ((IItem)item).getItemHandle();
   }

}
