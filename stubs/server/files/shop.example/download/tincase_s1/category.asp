<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <category_list>
    <category><name>Small</name><code>small</code></category>
    <category><name>Middle</name><code>middle</code></category>
    <category><name>Large</name><code>large</code></category>
  </category_list>
</fenralix>
