<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <category_list>
    <category><name>Basic</name><code>basic</code></category>
    <category><name>All</name><code>all</code></category>
  </category_list>
</fenralix>
