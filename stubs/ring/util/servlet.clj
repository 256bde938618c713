;; A small stand-in for the ring.util.servlet library, which the package registries here do not
;; serve. It holds make-service-method alone.
(ns ring.util.servlet
  (:import (javax.servlet.http HttpServletRequest HttpServletResponse)))

(defn make-service-method
  "Returns a function of (servlet request response) that calls handler with the request map and
  writes the response map that it returns."
  [handler]
  (fn [servlet ^HttpServletRequest request ^HttpServletResponse response]
    (let [{:keys [status headers body]}
          (handler {:request-method (keyword (.toLowerCase (.getMethod request)))
                    :uri (.getRequestURI request)})]
      (when status
        (.setStatus response (int status)))
      (doseq [[k v] headers]
        (.setHeader response (str k) (str v)))
      (when (string? body)
        (.print (.getWriter response) ^String body)))))
