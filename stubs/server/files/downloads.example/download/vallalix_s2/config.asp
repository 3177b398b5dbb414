<?xml version="1.0" encoding="UTF-8"?>
<config>
  <update_version>1</update_version>
  <background>
    <group>
      <item thumb="v01_bg.png"/>
    </group>
  </background>
  <category>
    <category_list>
      <category><name>39x13</name><code>39x13</code></category>
      <category><name>30x10</name><code>30x10</code></category>
    </category_list>
  </category>
  <fenralix_product>
    <fenralix_product_list>
      <product>
        <book_type>NS</book_type>
        <book_size>39x13</book_size>
        <size>1</size>
        <direction>H</direction>
        <name>Name sticker</name>
        <book_content>V01</book_content>
        <origin_price>5000</origin_price>
        <sale_price>4000</sale_price>
        <item type="N" xml="v01.xml" thumb="v01.png" text_box="1" text_limit="4" text_font="0" text_name="이름"/>
      </product>
    </fenralix_product_list>
  </fenralix_product>
</config>
