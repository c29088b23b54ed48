// Stand-in for the push-messaging library's map made with a capacity.
package unnamed

typealias d3<K, V> = java.util.HashMap<K, V>
