<?xml version="1.0" encoding="UTF-8"?>
<aluminum>
  <category_list>
    <category><name>A3</name><code>A3</code></category>
  </category_list>
</aluminum>
