/*
 * String-keyed argument map; as a HashMap it is Serializable, so fragments receive it through a
 * Bundle.
 */
package com.norvario.core.utility

class OCVArgs : HashMap<String, Any?>()
