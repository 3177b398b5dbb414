<?xml version="1.0" encoding="UTF-8"?>
<paper_fancy>
  <page_list>
    <page size="12x3.5" count="1"/>
    <page size="14x4" count="1"/>
    <page size="18x5" count="1"/>
    <page size="A4" count="1"/>
    <page size="A3" count="1"/>
    <page size="A2" count="1"/>
    <page size="5x7" count="1"/>
  </page_list>
  <fancy_product_list>
    <product>
      <name>Basic</name><book_content>basic</book_content><book_size>12x3.5^14x4^18x5^A4^A3^A2^5x7</book_size><book_type>fancy</book_type><image_count>2</image_count><origin_price>12000^13000^15000^10000^12000^16000^4000</origin_price><sale_price>9000^10000^12000^8000^10000^14000^3000</sale_price>
      <delegate_img><img book_size="12x3.5" url="https://app100.download.example/download/paper_fancy_s2/preview/basic.jpg"/><img book_size="14x4" url="https://app100.download.example/download/paper_fancy_s2/preview/basic.jpg"/><img book_size="18x5" url="https://app100.download.example/download/paper_fancy_s2/preview/basic.jpg"/><img book_size="A4" url="https://app100.download.example/download/paper_fancy_s2/preview/basic.jpg"/><img book_size="A3" url="https://app100.download.example/download/paper_fancy_s2/preview/basic.jpg"/><img book_size="A2" url="https://app100.download.example/download/paper_fancy_s2/preview/basic.jpg"/><img book_size="5x7" url="https://app100.download.example/download/paper_fancy_s2/preview/basic.jpg"/></delegate_img>
      <item type="page" page_info="1" background_xml="basic_bg.xml" layout_xml="basic_layout.xml" deco_xml="" thumb="basic.jpg"/>
      <item type="page" page_info="2" background_xml="basic_bg.xml" layout_xml="basic_layout.xml" deco_xml="" thumb="basic.jpg"/>
    </product>
  </fancy_product_list>
</paper_fancy>
